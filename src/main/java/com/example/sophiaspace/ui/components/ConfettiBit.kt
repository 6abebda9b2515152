package com.example.sophiaspace.ui.components

import androidx.compose.ui.graphics.Color

// One confetti rectangle.
internal class ConfettiBit(
    val startFx: Float,   // 0..1 horizontal start, fraction of width
    val angle: Float,     // launch angle in radians (negative = upward)
    val speed: Float,     // launch speed in pixels/second
    val size: Float,      // width in pixels; height wobbles between 0.2 and 1.0 times size
    val color: Color,
    val spin: Float       // spin rate
)
