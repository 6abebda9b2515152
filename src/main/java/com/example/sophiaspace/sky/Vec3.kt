/*
 * Supplies the vector arithmetic the sky code uses: sums, scaling, dot and cross products, unit
 * length and angles.
 */
package com.example.sophiaspace.sky

import kotlin.math.acos
import kotlin.math.sqrt

/** A 3-D vector; sky directions are unit vectors in the horizon frame (x east, y north, z up). */
data class Vec3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(k: Double) = Vec3(x * k, y * k, z * k)
    infix fun dot(o: Vec3) = x * o.x + y * o.y + z * o.z
    infix fun cross(o: Vec3) = Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
    fun normalized() = this * (1 / sqrt(this dot this))
    /**
     * The clamp stops rounding just past ±1 from turning acos into NaN.
     */
    fun angleTo(o: Vec3) = acos((normalized() dot o.normalized()).coerceIn(-1.0, 1.0))
}
