/*
 * Represents rotations as quaternions that can be normalized, chained with times and applied to a
 * Vec3.
 */
package com.example.sophiaspace.sky

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** A rotation as a quaternion (w, x, y, z). */
data class Quat(val w: Double, val x: Double, val y: Double, val z: Double) {
    fun normalized(): Quat {
        val n = sqrt(w * w + x * x + y * y + z * z)
        return Quat(w / n, x / n, y / n, z / n)
    }

    /** This rotation after [o]. */
    operator fun times(o: Quat) = Quat(
        w * o.w - x * o.x - y * o.y - z * o.z,
        w * o.x + x * o.w + y * o.z - z * o.y,
        w * o.y - x * o.z + y * o.w + z * o.x,
        w * o.z + x * o.y - y * o.x + z * o.w,
    )

    fun rotate(v: Vec3): Vec3 {
        val u = Vec3(x, y, z)
        val t = (u cross v) * 2.0
        // This shortcut for q·v·q⁻¹ holds only for a unit quaternion, so normalize first.
        return v + t * w + (u cross t)
    }

    companion object {
        fun axisAngle(axis: Vec3, angle: Double): Quat {
            // The axis is normalized here, so any nonzero length works; the quaternion stores the
            // half angle.
            val a = axis.normalized() * sin(angle / 2)
            return Quat(cos(angle / 2), a.x, a.y, a.z)
        }
    }
}
