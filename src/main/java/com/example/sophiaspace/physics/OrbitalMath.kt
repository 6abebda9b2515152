/*
 * Classifies the path a body would follow from its position and velocity around a unit mass at the
 * origin, using its energy and eccentricity.
 */
package com.example.sophiaspace.physics

import kotlin.math.hypot
import kotlin.math.sqrt

/** Two-body orbit formulas around a fixed central mass of 1 (G = 1). */
object OrbitalMath {
    /** What a body let go at a place and velocity will do, checked in this order. */
    enum class Verdict { ESCAPED, WOBBLY, TOO_HOT, TOO_COLD, NEW_ORBIT }

    // Over this the path is a visibly squished egg.
    const val WOBBLY_ECCENTRICITY = 0.35
    // Earth's comfortable band of orbit sizes around the Sun; its home orbit has radius 1.
    const val TOO_HOT_R = 0.7
    const val TOO_COLD_R = 1.4

    /** Speed of a circular orbit at radius [r]. */
    fun circularSpeed(r: Double): Double = sqrt(1.0 / r)

    /** Energy per unit mass: 0 or more means the body is not bound and leaves for good. */
    fun energy(x: Double, y: Double, vx: Double, vy: Double) = (vx * vx + vy * vy) / 2 - 1 / hypot(x, y)

    fun eccentricity(x: Double, y: Double, vx: Double, vy: Double): Double {
        val h = x * vy - y * vx
        // From e² = 1 + 2Eh², with h the angular momentum. A circular orbit at r = 1, v = 1 has E
        // = -0.5, h = 1 and e = 0. The clamp stops rounding from going below 0.
        return sqrt((1 + 2 * energy(x, y, vx, vy) * h * h).coerceAtLeast(0.0))
    }

    /** [earthAroundSun]: the body is Earth circling the Sun, so its orbit's size decides hot or cold. */
    fun judge(x: Double, y: Double, vx: Double, vy: Double, earthAroundSun: Boolean): Verdict {
        val e = energy(x, y, vx, vy)
        // The orbit's mean distance (semi-major axis) from its energy.
        val size = -1 / (2 * e)
        return when {
            e >= 0 -> Verdict.ESCAPED
            eccentricity(x, y, vx, vy) > WOBBLY_ECCENTRICITY -> Verdict.WOBBLY
            earthAroundSun && size < TOO_HOT_R -> Verdict.TOO_HOT
            earthAroundSun && size > TOO_COLD_R -> Verdict.TOO_COLD
            else -> Verdict.NEW_ORBIT
        }
    }
}
