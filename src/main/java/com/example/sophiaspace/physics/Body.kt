package com.example.sophiaspace.physics

import kotlin.math.hypot

/**
 * One body in a [GravitySim], in model units (G = 1). A fixed body pulls but is never moved;
 * a body of mass 0 is moved but pulls nothing.
 */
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
