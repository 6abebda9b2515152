/*
 * Draws a short confetti burst over a canvas. Each new trigger value builds 70 seeded pieces, a
 * frame loop advances the elapsed seconds, and the canvas places every piece by projectile motion
 * at that time. Both the pieces and the seconds state are keyed on trigger, so changing it resets
 * them together; when trigger is 0, or once seconds reaches DURATION, nothing is drawn.
 */
package com.example.sophiaspace.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.example.sophiaspace.theme.IceBlue
import com.example.sophiaspace.theme.MeadowGreen
import com.example.sophiaspace.theme.NebulaPurple
import com.example.sophiaspace.theme.RocketCoral
import com.example.sophiaspace.theme.StarGold
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// Confetti plays for about 1.8 seconds, then disappears.
private const val DURATION = 1.8f

/**
 * Plays a burst of confetti whenever [trigger] changes to a non-zero value.
 */
@Composable
fun ConfettiOverlay(trigger: Int, modifier: Modifier = Modifier) {
    val bits = remember(trigger) {
        if (trigger == 0) emptyList() else {
            val count = 70
            val rng = Random(trigger) // seeded by trigger so each burst is reproducible
            val colors = listOf(StarGold, IceBlue, NebulaPurple, RocketCoral, MeadowGreen)
            List(count) {
                // Angles fall between -105 and -75 degrees, within 15 degrees of straight up on
                // screen because y grows downward, and speeds span 600 to 1300 pixels per second.
                ConfettiBit(
                    startFx = 0.2f + rng.nextFloat() * 0.6f,
                    angle = (-105f + rng.nextFloat() * 30f) * 0.017453292f, // degrees to radians
                    speed = 600f + rng.nextFloat() * 700f,
                    size = 6f + rng.nextFloat() * 9f,
                    color = colors[rng.nextInt(colors.size)],
                    spin = -4f + rng.nextFloat() * 8f
                )
            }
        }
    }

    var seconds by remember(trigger) { mutableFloatStateOf(0f) }

    LaunchedEffect(trigger) {
        if (trigger == 0) return@LaunchedEffect
        seconds = 0f
        val start = System.nanoTime()
        while (seconds < DURATION) {
            // Each call suspends until the next frame and stores the seconds elapsed since start,
            // which recomposes the overlay and redraws the canvas.
            withFrameNanos { frameTimeNanos ->
                seconds = (frameTimeNanos - start) / 1_000_000_000f
            }
        }
    }

    if (bits.isEmpty() || seconds >= DURATION) return

    Canvas(modifier) {
        val t = seconds
        val gravity = 1200f
        bits.forEach { p ->
            // Start the launch from around 75% of the canvas height.
            val x = size.width * p.startFx + cos(p.angle) * p.speed * t
            // For example, a piece launched straight up at 1000 px/s has t = 0.5 give -500 + 0.5 *
            // 1200 * 0.25 = -350, so it sits 350 px above the launch height.
            val y = size.height * 0.75f + sin(p.angle) * p.speed * t + 0.5f * gravity * t * t
            // Once past its peak, a piece only falls, so a piece below the bottom edge stays
            // hidden for the rest of the burst.
            if (y > size.height) return@forEach
            // Fades linearly, reaching half opacity at 0.9 seconds.
            val alpha = (1f - t / DURATION).coerceIn(0f, 1f)
            val height = p.size * (0.6f + 0.4f * sin(p.spin * t * 6f))
            drawRect(
                color = p.color.copy(alpha = alpha),
                topLeft = Offset(x, y),
                size = Size(p.size, height)
            )
        }
    }
}
