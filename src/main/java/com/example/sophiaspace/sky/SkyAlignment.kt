/*
 * Each capture pairs the direction where the model puts a star with the ray it was seen along.
 * solve turns two captures into one rotation and one scale.
 */
package com.example.sophiaspace.sky

import com.example.sophiaspace.ui.sky.AlignCapture
import kotlin.math.atan2

/** How the drawn sky is turned and scaled to sit on the camera's view of the real one. */
object SkyAlignment {
    data class Correction(val rotation: Quat, val scale: Double)

    /**
     * The rotation taking both model vectors onto their rays (the shortest turn of [a]'s onto its ray,
     * then a twist about it for [b]'s), and how much wider the real pair stands than the drawn one.
     */
    fun solve(a: AlignCapture, b: AlignCapture): Correction {
        val m = a.model.normalized()
        val r = a.ray.normalized()
        /**
         * (1 + m·r, m×r), normalized, is the half-angle quaternion that turns unit m onto unit r.
         */
        val first = Quat(1 + (m dot r), (m cross r).x, (m cross r).y, (m cross r).z).normalized()
        // Both second vectors, flattened onto the plane square to the first ray.
        val p = first.rotate(b.model).let { it - r * (it dot r) }
        val q = b.ray.let { it - r * (it dot r) }
        val twist = Quat.axisAngle(r, atan2(r dot (p cross q), p dot q))
        /**
         * If the seen pair is 10° apart and the drawn pair 8°, the scale is 1.25.
         */
        return Correction((twist * first).normalized(), b.ray.angleTo(a.ray) / b.model.angleTo(a.model))
    }
}
