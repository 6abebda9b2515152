package com.example.sophiaspace.physics

import kotlin.math.sqrt

/** Two-body orbit formulas around a fixed central mass of 1 (G = 1). */
object OrbitalMath {
    /** Speed of a circular orbit at radius [r]. */
    fun circularSpeed(r: Double): Double = sqrt(1.0 / r)
}
