/*
 * Draws three interactive lessons on a shared frame. Each screen keeps its clock or angle in
 * Compose state and feeds the matching unit-circle point to a RevolutionTracker. On the first
 * completed turn it bumps the confetti counter and calls the shared reward. Spinning advances time
 * from a frame loop; the other two turn with drags. Drawing uses model units scaled by unit(),
 * with angles counterclockwise from the right and screen y flipped.
 */
package com.example.sophiaspace.ui.lessons

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.example.sophiaspace.audio.NarrationManager
import com.example.sophiaspace.audio.ScriptKey
import com.example.sophiaspace.audio.SoundSynth
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.lessons.RevolutionTracker
import com.example.sophiaspace.physics.OrbitalMath
import com.example.sophiaspace.theme.EarthBlue
import com.example.sophiaspace.theme.EarthLand
import com.example.sophiaspace.theme.MarsRed
import com.example.sophiaspace.theme.MercuryTan
import com.example.sophiaspace.theme.MoonGray
import com.example.sophiaspace.theme.MoonLitFace
import com.example.sophiaspace.theme.RocketCoral
import com.example.sophiaspace.theme.SpaceLine
import com.example.sophiaspace.theme.SpaceSurface
import com.example.sophiaspace.theme.StarGold
import com.example.sophiaspace.theme.SunCore
import com.example.sophiaspace.theme.SunGlow
import com.example.sophiaspace.theme.VenusCream
import com.example.sophiaspace.ui.components.ConfettiOverlay
import com.example.sophiaspace.ui.components.ScreenHeader
import com.example.sophiaspace.ui.components.drawMoonPhase
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Orbit radii in model units with their colours. orbitAngle turns at r^-1.5, so Earth makes 1 rad
 * per sim unit and a year takes 2π / 0.3 ≈ 21 s, while Mercury turns about 3.95 times as fast.
 */
private val PLANETS = listOf(0.4 to MercuryTan, 0.7 to VenusCream, 1.0 to EarthBlue, 1.5 to MarsRed)
// Model units from the centre to the nearer screen edge.
private const val EXTENT = 1.7f
// Sim time per wall second with the magic clock at 1: Earth's year takes about 21 s.
private const val BASE_SPEED = 0.3
// Above this the magic clock is zooming.
private const val FAST_CLOCK = 6f

// Angle of a circular orbit of radius r after sim time t: inner planets turn faster.
private fun orbitAngle(r: Double, t: Double) = OrbitalMath.circularSpeed(r) / r * t

/**
 * Pixels per model unit: a 1080 × 1920 canvas gives 540 / 1.7 ≈ 318, so Mars's orbit at 1.5 sits
 * about 476 px out.
 */
private fun DrawScope.unit() = minOf(size.width, size.height) / 2f / EXTENT

/** The shared frame and reward of the three lessons: header, canvas, controls and confetti. */
@Composable
private fun Lesson(
    title: String,
    onBack: () -> Unit,
    confetti: Int,
    canvas: Modifier,
    modifier: Modifier,
    controls: @Composable () -> Unit = {},
    draw: DrawScope.() -> Unit,
) {
    // Later children draw on top, so the header and controls sit over the canvas and the confetti
    // covers everything.
    Box(modifier.fillMaxSize()) {
        Canvas(canvas.fillMaxSize(), onDraw = draw)
        ScreenHeader(title, onBack)
        Column(Modifier.align(Alignment.BottomCenter).padding(16.dp)) { controls() }
        ConfettiOverlay(trigger = confetti, modifier = Modifier.fillMaxSize())
    }
}

/** Plays the fanfare, speaks [line] and stores [sticker]; the caller throws the confetti. */
@Composable
private fun rememberReward(narrator: NarrationManager, settings: AppSettings): (ScriptKey, String) -> Unit {
    val scope = rememberCoroutineScope()
    // remember with no keys keeps the first lambda, with the narrator, settings and scope of the
    // first composition. The sticker is saved on that scope, which Compose cancels when the screen
    // leaves.
    return remember {
        { line, sticker ->
            SoundSynth.playFanfare()
            narrator.speak(line)
            scope.launch { settings.addSticker(sticker) }
        }
    }
}

@Composable
fun OrbitsScreen(
    onBack: () -> Unit,
    narrator: NarrationManager,
    settings: AppSettings,
    modifier: Modifier = Modifier,
) {
    var time by remember { mutableDoubleStateOf(0.0) }
    var clock by remember { mutableFloatStateOf(1f) }
    var confetti by remember { mutableIntStateOf(0) }
    val tracker = remember { RevolutionTracker() }
    val reward = rememberReward(narrator, settings)

    LaunchedEffect(Unit) { narrator.speak(ScriptKey.ORBITS_INTRO) }
    // Runs every frame until the screen leaves composition. It reads clock and time through their
    // state, so slider moves apply on the next frame.
    LaunchedEffect(Unit) {
        var last = 0L
        while (true) {
            // The first frame only records its timestamp. Later frames add real seconds, capped at
            // 0.05, times 0.3 times the clock: about 0.005 a frame at 60 fps with clock 1, and at
            // most 0.15 after a stall at clock 10.
            withFrameNanos { now ->
                if (last != 0L) time += ((now - last) / 1_000_000_000.0).coerceAtMost(0.05) * BASE_SPEED * clock
                last = now
                // The tracker sees Earth as a unit-circle point, so each revolution is one lap of
                // its orbit.
                val earth = orbitAngle(1.0, time)
                // Only Earth's first lap is a year to celebrate.
                if (tracker.update(cos(earth), sin(earth)) && tracker.revolutions == 1) {
                    confetti++
                    reward(ScriptKey.ORBITS_YEAR_DONE, AppSettings.STICKER_YEAR_WATCHED)
                }
            }
        }
    }

    // Finds Earth's screen position from the current time, using the same scale as unit() because
    // DrawScope is not available here. A tap within 48 dp of Earth speaks the spin line.
    val canvas = Modifier.pointerInput(Unit) {
        detectTapGestures { p ->
            val u = minOf(size.width, size.height) / 2f / EXTENT
            val a = orbitAngle(1.0, time)
            val earth = Offset(size.width / 2f + u * cos(a).toFloat(), size.height / 2f - u * sin(a).toFloat())
            if ((p - earth).getDistance() < 48.dp.toPx()) narrator.speak(ScriptKey.ORBITS_SPIN_MARKER)
        }
    }
    Lesson("Spinning", onBack, confetti, canvas, modifier, controls = {
        Text("⏰ Magic clock")
        Slider(clock, {
            // Said once each time the clock is pushed up past fast.
            if (it > FAST_CLOCK && clock <= FAST_CLOCK) narrator.speak(ScriptKey.ORBITS_FAST)
            // Assigned after the check, so the check compares the new value with the old one and
            // speaks only when the clock crosses 6 going up.
            clock = it
        }, valueRange = 1f..10f)
    }) {
        val u = unit()
        drawCircle(SunGlow.copy(alpha = 0.35f), 0.3f * u, center)
        drawCircle(SunCore, 0.18f * u, center)
        for ((r, color) in PLANETS) {
            drawCircle(SpaceLine, r.toFloat() * u, center, style = Stroke(2f))
            val a = orbitAngle(r, time)
            val p = center + Offset(u * r.toFloat() * cos(a).toFloat(), -u * r.toFloat() * sin(a).toFloat())
            drawCircle(color, 0.07f * u, p)
            // At 12 rad per sim unit, the marker goes round 12 times while Earth takes 2π for its
            // year.
            if (r == 1.0) {
                // Earth spins many times a year: the dot shows the turning.
                val spin = time * 12
                drawCircle(StarGold, 0.025f * u, p + Offset(0.05f * u * cos(spin).toFloat(), -0.05f * u * sin(spin).toFloat()))
            }
        }
    }
}

/**
 * Angle of a point around the canvas centre, counterclockwise from the right, with y flipped to
 * match the drawing's -sin.
 */
private fun angleAt(p: Offset, size: Size) = atan2((size.height / 2f - p.y).toDouble(), (p.x - size.width / 2f).toDouble())

@Composable
fun DayNightScreen(
    onBack: () -> Unit,
    narrator: NarrationManager,
    settings: AppSettings,
    modifier: Modifier = Modifier,
) {
    // The house's angle on the rim; the Sun is to the left (angle π), so the house is lit while
    // cos < 0. It starts in the morning.
    var house by remember { mutableDoubleStateOf(0.75 * PI) }
    var confetti by remember { mutableIntStateOf(0) }
    // Primed with the starting position, so the first drag step is counted instead of only setting
    // the start.
    val tracker = remember { RevolutionTracker().apply { update(cos(0.75 * PI), sin(0.75 * PI)) } }
    val reward = rememberReward(narrator, settings)
    LaunchedEffect(Unit) { narrator.speak(ScriptKey.DAYNIGHT_INTRO) }

    val canvas = Modifier.pointerInput(Unit) {
        // Each drag event turns the house by the angle the finger swept around the centre, from
        // its previous position to its current one. The step is unwrapped at ±π, where atan2 jumps
        // on the left side.
        val box = Size(size.width.toFloat(), size.height.toFloat())
        detectDragGestures { change, drag ->
            var step = angleAt(change.position, box) - angleAt(change.position - drag, box)
            if (step > PI) step -= 2 * PI else if (step < -PI) step += 2 * PI
            val wasLit = cos(house) < 0
            house += step
            val lit = cos(house) < 0
            // Speaks only when the house crosses the top or bottom, where cos changes sign.
            if (lit != wasLit) narrator.speak(if (lit) ScriptKey.DAYNIGHT_SUNRISE else ScriptKey.DAYNIGHT_SUNSET)
            if (tracker.update(cos(house), sin(house)) && tracker.revolutions == 1) {
                confetti++
                reward(ScriptKey.DAYNIGHT_DONE, AppSettings.STICKER_DAY_MADE)
            }
            // Consumed so that other gesture handlers do not act on this drag.
            change.consume()
        }
    }
    Lesson("Day & Night", onBack, confetti, canvas, modifier) {
        val r = 0.8f * unit()
        // The Sun sits centred on the left edge, matching the lit side at angle π.
        drawCircle(SunGlow.copy(alpha = 0.4f), 0.5f * r, Offset(0f, center.y))
        drawCircle(SunCore, 0.35f * r, Offset(0f, center.y))
        drawCircle(EarthBlue, r, center)
        // Land turns with the Earth, so the spin shows.
        for (k in 0..2) {
            val a = house + 2.1 * k + 0.6
            drawCircle(EarthLand, 0.25f * r, center + Offset(0.55f * r * cos(a).toFloat(), -0.55f * r * sin(a).toFloat()))
        }
        // The half away from the Sun is night.
        drawArc(Color.Black.copy(alpha = 0.6f), -90f, 180f, true, center - Offset(r, r), Size(2 * r, 2 * r))
        // The house rides the rim at radius r, so it passes into the shaded right half as cos
        // turns positive.
        val home = center + Offset(r * cos(house).toFloat(), -r * sin(house).toFloat())
        drawRect(RocketCoral, home - Offset(0.08f * r, 0.08f * r), Size(0.16f * r, 0.16f * r))
    }
}

@Composable
fun MoonPhasesScreen(
    onBack: () -> Unit,
    narrator: NarrationManager,
    settings: AppSettings,
    modifier: Modifier = Modifier,
) {
    // The Moon's angle around Earth; sunlight comes from the left (angle π), so π is new moon.
    var moon by remember { mutableDoubleStateOf(0.5 * PI) }
    var confetti by remember { mutableIntStateOf(0) }
    // Primed at (0, 1), the point for the starting angle π/2.
    val tracker = remember { RevolutionTracker().apply { update(0.0, 1.0) } }
    val reward = rememberReward(narrator, settings)
    LaunchedEffect(Unit) { narrator.speak(ScriptKey.MOON_INTRO) }

    val canvas = Modifier.pointerInput(Unit) {
        // Unlike Day & Night, a drag sets the Moon straight to the finger's angle around the
        // centre.
        val box = Size(size.width.toFloat(), size.height.toFloat())
        detectDragGestures { change, _ ->
            moon = angleAt(change.position, box)
            if (tracker.update(cos(moon), sin(moon)) && tracker.revolutions == 1) {
                confetti++
                reward(ScriptKey.MOON_CYCLE_DONE, AppSettings.STICKER_MOON_CYCLE)
            }
            change.consume()
        }
    }
    Lesson("The Moon", onBack, confetti, canvas, modifier) {
        val r = 1.1f * unit()
        // Five sunlight rays from the left edge, 0.4r apart, reaching across 40% of the width.
        for (k in -2..2) {
            val y = center.y + k * 0.4f * r
            drawLine(SunGlow.copy(alpha = 0.3f), Offset(0f, y), Offset(0.4f * size.width, y), strokeWidth = 4f)
        }
        drawCircle(SpaceLine, r, center, style = Stroke(2f))
        drawCircle(EarthBlue, 0.2f * r, center)
        val m = center + Offset(r * cos(moon).toFloat(), -r * sin(moon).toFloat())
        drawCircle(MoonGray.copy(alpha = 0.35f), 0.12f * r, m)
        // The half facing the Sun is lit.
        drawArc(MoonLitFace, 90f, 180f, true, m - Offset(0.12f * r, 0.12f * r), Size(0.24f * r, 0.24f * r))
        // The window: how the Moon looks from Earth now.
        val window = Offset(center.x, 0.17f * size.height)
        drawCircle(SpaceSurface, 0.34f * r, window)
        // The Moon at π gives phase 0 and at 0 gives 0.5. The starting π/2 gives -0.25, which mod
        // 1 is 0.75.
        drawMoonPhase(window, 0.28f * r, ((moon - PI) / (2 * PI)).mod(1.0))
    }
}
