/*
 * Holds one body's mass, position and velocity, which GravitySim changes in place; speed is the
 * velocity's length.
 */
package com.example.sophiaspace.physics

import kotlin.math.hypot

/** A body in a [GravitySim]: a fixed one pulls but never moves; one of mass 0 moves but pulls nothing. */
class Body(
    val id: String,
    val name: String,
    val mass: Double,
    var x: Double,
    var y: Double,
    var vx: Double,
    var vy: Double,
    val fixed: Boolean = false,
    val isPlanet: Boolean = false,
) {
    fun speed(): Double = hypot(vx, vy)
}
