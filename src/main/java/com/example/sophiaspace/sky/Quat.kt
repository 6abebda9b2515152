package com.example.sophiaspace.sky

import kotlin.math.sqrt

/** A rotation as a quaternion (w, x, y, z). */
data class Quat(val w: Double, val x: Double, val y: Double, val z: Double) {
    fun normalized(): Quat {
        val n = sqrt(w * w + x * x + y * y + z * z)
        return Quat(w / n, x / n, y / n, z / n)
    }
}
