/*
 * Paints a dark sky with 90 small white stars across whatever size it is given.
 */
package com.example.sophiaspace.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.example.sophiaspace.theme.SpaceNight
import kotlin.random.Random

/** Night sky behind a screen: the stars come from a fixed seed, so they never jump around. */
@Composable
fun SpaceBackground(modifier: Modifier = Modifier) {
    // x and y as fractions, radius in px, brightness.
    val stars = remember {
        val rng = Random(42)
        // Each star is four floats: position as fractions of the canvas, radius 1 to 3 px and
        // alpha 0.3 to 1. Fractions let a resize spread the same stars over the new size.
        List(90) { floatArrayOf(rng.nextFloat(), rng.nextFloat(), 1f + rng.nextFloat() * 2f, 0.3f + rng.nextFloat() * 0.7f) }
    }
    Canvas(modifier) {
        drawRect(SpaceNight)
        stars.forEach { (fx, fy, r, a) ->
            drawCircle(Color.White.copy(alpha = a), radius = r, center = Offset(fx * size.width, fy * size.height))
        }
    }
}
