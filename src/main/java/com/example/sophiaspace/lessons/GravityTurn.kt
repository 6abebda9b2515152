package com.example.sophiaspace.lessons

/** Rocket lesson A's rule: enough tilt turns the climb sideways into orbit, less only hops. */
object GravityTurn {
    enum class Outcome { HOP, ORBIT }

    // The lesson's readout turns its arrow at the same tilt.
    const val ORBIT_TILT_DEG = 50f

    fun outcome(tiltDeg: Float): Outcome =
        if (tiltDeg >= ORBIT_TILT_DEG) Outcome.ORBIT else Outcome.HOP
}
