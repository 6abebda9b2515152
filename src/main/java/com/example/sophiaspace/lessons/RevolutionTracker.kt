/*
 * Adds up the signed angle between successive points and reports each time its size passes another
 * whole turn.
 */
package com.example.sophiaspace.lessons

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

/**
 * Counts full turns of a point around the origin, either way round. Each step's change of angle is
 * unwrapped across ±180°, so going back and forth adds nothing.
 */
class RevolutionTracker {
    var revolutions = 0
        private set
    private var lastAngle: Double? = null
    private var turned = 0.0

    /** Returns true on the update that completes another full turn. */
    fun update(x: Double, y: Double): Boolean {
        val angle = atan2(y, x)
        val last = lastAngle
        lastAngle = angle
        // The first point after creation or reset only sets the starting angle.
        if (last == null) return false
        var step = angle - last
        if (step > PI) step -= 2 * PI else if (step < -PI) step += 2 * PI
        turned += step
        // Uses the net angle's size, so 6.4 rad either way counts as 1 turn. Winding back never
        // lowers revolutions, and the count rises again only past its highest value.
        val full = (abs(turned) / (2 * PI)).toInt()
        if (full <= revolutions) return false
        revolutions = full
        return true
    }

    fun reset() {
        revolutions = 0
        lastAngle = null
        turned = 0.0
    }
}
