/*
 * Steps a list of Body objects forward under their mutual gravity, changing positions and
 * velocities in place. Each advance call splits its time into equal small substeps.
 */
package com.example.sophiaspace.physics

import kotlin.math.ceil
import kotlin.math.pow

/**
 * Newtonian gravity with G = 1 among [bodies]. [compress] is added to every squared distance, so a
 * close pass is softened instead of flinging a body off at a huge speed.
 */
class GravitySim(val bodies: List<Body>, private val compress: Double) {

    /**
     * Moves the sim on by [dt] in substeps of at most [MAX_STEP]. Each is semi-implicit Euler (kick,
     * then drift), which is symplectic: a circular orbit stays closed instead of spiralling out.
     */
    fun advance(dt: Double) {
        if (dt <= 0.0) return
        // Equal substeps no longer than MAX_STEP: dt = 0.0167 gives 17 substeps of about 0.00098.
        val steps = ceil(dt / MAX_STEP).toInt()
        val h = dt / steps
        val ax = DoubleArray(bodies.size)
        val ay = DoubleArray(bodies.size)
        repeat(steps) {
            // All accelerations are found before any body moves, so every pull in a substep uses
            // positions from the same instant.
            for (i in bodies.indices) {
                ax[i] = 0.0; ay[i] = 0.0
                val b = bodies[i]
                if (b.fixed) continue
                for (other in bodies) {
                    if (other === b || other.mass <= 0.0) continue
                    val dx = other.x - b.x
                    val dy = other.y - b.y
                    // Multiplied by dx and dy, this is mass·d/(d²+compress)^1.5: the
                    // inverse-square pull along the line to the other body.
                    val f = other.mass / (dx * dx + dy * dy + compress).pow(1.5)
                    ax[i] += f * dx; ay[i] += f * dy
                }
            }
            for (i in bodies.indices) {
                val b = bodies[i]
                if (b.fixed) continue
                b.vx += ax[i] * h; b.vy += ay[i] * h
                b.x += b.vx * h; b.y += b.vy * h
            }
        }
    }

    private companion object {
        const val MAX_STEP = 0.001
    }
}
