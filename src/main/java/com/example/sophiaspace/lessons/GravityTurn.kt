/*
 * Sorts a launch tilt in degrees into a hop or an orbit; exactly 50° already counts as orbit.
 */
package com.example.sophiaspace.lessons

/** Rocket lesson A's rule: enough tilt turns the climb sideways into orbit, less only hops. */
object GravityTurn {
    enum class Outcome { HOP, ORBIT }

    // 50°, where the lesson's readout turns its arrow too.
    fun outcome(tiltDeg: Float): Outcome = if (tiltDeg >= 50f) Outcome.ORBIT else Outcome.HOP
}
