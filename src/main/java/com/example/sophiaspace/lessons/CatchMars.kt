/*
 * Works out when a rocket, flying straight at constant speed from a fixed Earth, crosses Mars's
 * circular orbit, and whether Mars is there then. arrivalTime gives the crossing time. rocketAt
 * and marsAt give both positions at that time, and isCatch compares them. leadPoint instead finds
 * the point worth aiming at.
 */
package com.example.sophiaspace.lessons

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/** Rocket lesson B's maths: Sun at the origin, Earth inside Mars's orbit, a rocket flying straight from Earth. */
object CatchMars {
    const val EARTH_X = 0.0
    const val EARTH_Y = -1.0
    const val MARS_R = 1.6
    const val MARS_SPEED = 0.3
    const val MARS_START = 0.0
    const val ROCKET_SPEED = 0.6
    // How near Mars the rocket has to reach the orbit to count as a catch.
    const val CATCH_DISTANCE = 0.15

    /** Seconds from launch until a rocket aimed at [aim] reaches Mars's orbit. */
    fun arrivalTime(aim: Double): Double {
        // |earth + s·(cos, sin)| = MARS_R; Earth is inside, so the larger root is the way out.
        val b = EARTH_X * cos(aim) + EARTH_Y * sin(aim)
        val c = EARTH_X * EARTH_X + EARTH_Y * EARTH_Y - MARS_R * MARS_R
        // With c below 0 the root is always real. For example, aiming straight up (b = -1) gives s
        // = 1 + √2.56 = 2.6 and t ≈ 4.33 s, ending at (0, 1.6).
        return (-b + sqrt(b * b - c)) / ROCKET_SPEED
    }

    fun rocketAt(aim: Double, t: Double) =
        Pair(EARTH_X + cos(aim) * ROCKET_SPEED * t, EARTH_Y + sin(aim) * ROCKET_SPEED * t)

    /** Where Mars is [t] seconds after it stood at [angle]. */
    fun marsAt(angle: Double, t: Double) =
        Pair(MARS_R * cos(angle + MARS_SPEED * t), MARS_R * sin(angle + MARS_SPEED * t))

    /** Whether a rocket launched at [aim] while Mars stood at [marsAngle] meets Mars. */
    fun isCatch(aim: Double, marsAngle: Double): Boolean {
        val t = arrivalTime(aim)
        val (rx, ry) = rocketAt(aim, t)
        val (mx, my) = marsAt(marsAngle, t)
        return hypot(rx - mx, ry - my) < CATCH_DISTANCE
    }

    /**
     * Where Mars will be when a rocket aimed there arrives, for Mars now at [marsAngle]. Mars is
     * slower than the rocket, so each round of refining the flight time brings the two closer.
     */
    fun leadPoint(marsAngle: Double): Pair<Double, Double> {
        var t = 0.0
        repeat(60) {
            val (mx, my) = marsAt(marsAngle, t)
            // Each round sets the flight time to the straight distance from Earth to where Mars
            // would be after the previous guess, the same path rocketAt flies.
            t = hypot(mx - EARTH_X, my - EARTH_Y) / ROCKET_SPEED
        }
        return marsAt(marsAngle, t)
    }
}
