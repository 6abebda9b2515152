/*
 * Paints the Moon's whole disc in the dark colour, then fills its lit part as one path made of two
 * half-ellipse arcs.
 */
package com.example.sophiaspace.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.example.sophiaspace.theme.MoonLitFace
import com.example.sophiaspace.theme.SpaceSurfaceHigh
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * The Moon as seen from Earth at [phase] of its month: 0 new, 0.25 first quarter (right half lit, as
 * seen from the north), 0.5 full, 0.75 last quarter.
 */
fun DrawScope.drawMoonPhase(center: Offset, radius: Float, phase: Double) {
    drawCircle(SpaceSurfaceHigh, radius, center)
    val e = 2 * PI * phase
    // Waxing, the lit side is on the right.
    val side = if (sin(e) >= 0) 1f else -1f
    // Signed width of the terminator ellipse: 1 at new, 0 at the quarters, -1 at full. Phase 0.25
    // gives 0, a straight edge down the middle.
    val terminator = side * cos(e).toFloat()
    val rx = abs(terminator) * radius
    // Along the lit limb, then back along the terminator: a half ellipse from limb (new) to limb (full).
    val lit = Path().apply {
        moveTo(center.x, center.y - radius)
        arcTo(Rect(center, radius), -90f, 180f * side, false)
        // Back from the bottom: a positive terminator curves back through the lit side, leaving a
        // crescent; a negative one curves through the dark side, giving a gibbous Moon.
        arcTo(Rect(center.x - rx, center.y - radius, center.x + rx, center.y + radius), 90f, if (terminator > 0) -180f else 180f, false)
        close()
    }
    drawPath(lit, MoonLitFace)
}
