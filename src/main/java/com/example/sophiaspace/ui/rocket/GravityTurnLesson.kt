/*
 * Runs a rocket-launch lesson: the player drags to set a tilt, taps Launch, and
 * GravityTurn.outcome chooses between a ballistic hop and a scripted climb into a circular orbit.
 * A frame loop drives everything. During the climb it computes a Bezier curve by hand. During the
 * hop and the orbit it steps a GravitySim holding a fixed Earth and the rocket body, then copies
 * the rocket's position into Compose state that the Canvas draws. A hop ends in PARACHUTE when it
 * falls back through the surface. An orbit feeds RevolutionTracker and grants a sticker once after
 * two revolutions, and the button returns either end state to the pad.
 */
package com.example.sophiaspace.ui.rocket

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sophiaspace.audio.NarrationManager
import com.example.sophiaspace.audio.ScriptKey
import com.example.sophiaspace.audio.SoundSynth
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.lessons.GravityTurn
import com.example.sophiaspace.lessons.RevolutionTracker
import com.example.sophiaspace.physics.Body
import com.example.sophiaspace.physics.GravitySim
import com.example.sophiaspace.physics.OrbitalMath
import com.example.sophiaspace.theme.EarthBlue
import com.example.sophiaspace.theme.EarthLand
import com.example.sophiaspace.theme.RocketCoral
import com.example.sophiaspace.theme.StarGold
import com.example.sophiaspace.theme.SunCore
import com.example.sophiaspace.theme.SunGlow
import com.example.sophiaspace.ui.components.ConfettiOverlay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Lesson A: set the launch tilt on the pad and launch. GravityTurn decides
 * whether the rocket climbs to orbit or only hops and comes down on a
 * parachute. Two laps in orbit earn the "orbit_made" sticker.
 */
@Composable
fun GravityTurnLesson(narrator: NarrationManager, settings: AppSettings, modifier: Modifier = Modifier) {
    // Tilt in degrees from vertical, kept within 0..70 by the drag handler, which only changes it
    // while on the pad; it sets both the hop's launch direction and the rocket's angle on the pad.
    var tiltDeg by remember { mutableFloatStateOf(0f) }
    var state by remember { mutableStateOf(FlightState.ON_PAD) }
    // Observable copy of the rocket position in model units; the Canvas draws from these rather
    // than the Body, so the climb can move the drawing without touching the sim.
    var rocketX by remember { mutableDoubleStateOf(0.0) }
    var rocketY by remember { mutableDoubleStateOf(SURFACE_R) }
    // Math angle in degrees, counter-clockwise from +x, so 90 means straight up.
    var rocketHeading by remember { mutableFloatStateOf(90f) }
    var ascendT by remember { mutableFloatStateOf(0f) }    // 0→1 over the climb
    // Incremented every frame; the Canvas reads it to redraw, and it also paces trail sampling and
    // the flame flicker.
    var frameTick by remember { mutableLongStateOf(0L) }
    // A counter rather than a flag, so each increment is a new value for ConfettiOverlay's
    // trigger.
    var confetti by remember { mutableIntStateOf(0) }
    // Never cleared by the Again button, so the sticker is granted at most once while this
    // composable stays composed.
    var stickerGiven by remember { mutableStateOf(false) }
    val tracker = remember { RevolutionTracker() }
    // Oldest point first, capped at 80 entries by pushTrail.
    val trail = remember { ArrayDeque<Pair<Double, Double>>() }

    val scope = rememberCoroutineScope()
    val earth = remember {
        Body("earth", "Earth", 1.0, 0.0, 0.0, 0.0, 0.0, fixed = true, isPlanet = true)
    }
    val rocket = remember {
        Body("rocket", "Rocket", 0.0, 0.0, SURFACE_R, 0.0, 0.0)
    }
    // Both bodies are shared by the frame loop and launch(), which writes the rocket's position
    // and velocity directly.
    val sim = remember { GravitySim(listOf(earth, rocket), compress = 0.0005) }

    LaunchedEffect(Unit) { narrator.speak(ScriptKey.ROCKET_A_INTRO) }

    // Physics loop. While ASCENDING the rocket follows a smoothstep-timed arc
    // from the pad to insertion radius, heading along the arc's tangent; at
    // the end it is placed on a circular prograde orbit. FLYING and ORBITING
    // run the gravity sim.
    LaunchedEffect(Unit) {
        var last = 0L
        // Zero marks the first frame, which only records its timestamp and takes no step.
        while (true) {
            withFrameNanos { now ->
                if (last != 0L) {
                    // Caps the step at 0.05 s, so a stalled 0.3 s frame advances the physics by
                    // only 0.05 s.
                    val dt = ((now - last) / 1_000_000_000.0).coerceAtMost(0.05)
                    when (state) {
                        FlightState.ASCENDING -> {
                            // At 60 fps dt is about 0.0167 s, so ascendT gains about 0.012 per
                            // frame and reaches 1 after roughly 84 frames.
                            ascendT = (ascendT + dt / ASCEND_SECONDS).toFloat().coerceAtMost(1f)
                            val a = ascendT.toDouble()
                            // Gives k = 0.5 at a = 0.5, with zero slope at both ends, so the climb
                            // eases in and out.
                            val k = a * a * (3 - 2 * a)             // smoothstep 0→1
                            // Quadratic bezier pad → p1 → p2 so the rocket
                            // travels straight up first and only curves
                            // prograde near the end.
                            val p1x = 0.0; val p1y = 0.7       // high above surface
                            // The end point is about (0.186, 0.695), 15° clockwise from the top of
                            // the 0.72 ring.
                            val p2x = ORBIT_R * INSERT_SIN; val p2y = ORBIT_R * INSERT_COS
                            val u = 1 - k
                            // The start point is (0, SURFACE_R), so its x term vanishes from the x
                            // formula.
                            rocketX = 2 * u * k * p1x + k * k * p2x
                            rocketY = u * u * SURFACE_R + 2 * u * k * p1y + k * k * p2y
                            // Derivative of the curve: at k = 0 it is (0, 0.4), pointing straight
                            // up; at k = 1 it is about (0.373, -0.009), just below horizontal.
                            val tdx = 2 * u * p1x + 2 * k * (p2x - p1x)
                            val tdy = 2 * u * (p1y - SURFACE_R) + 2 * k * (p2y - p1y)
                            rocketHeading = Math.toDegrees(atan2(tdy, tdx)).toFloat()
                            if (frameTick % 2L == 0L) pushTrail(trail, rocketX, rocketY)
                            // Hand-off to the sim. The position is the curve's end point, and the
                            // velocity is perpendicular to the radius (their dot product cancels),
                            // pointing rightward and clockwise at circular speed.
                            if (ascendT >= 1f) {
                                val speed = OrbitalMath.circularSpeed(ORBIT_R)
                                rocket.x = ORBIT_R * INSERT_SIN; rocket.y = ORBIT_R * INSERT_COS
                                rocket.vx = speed * INSERT_COS;   rocket.vy = -speed * INSERT_SIN
                                // Cleared here so lap counting starts at the insertion point.
                                tracker.reset()
                                state = FlightState.ORBITING
                            }
                        }
                        FlightState.FLYING, FlightState.ORBITING -> {
                            // Each stage runs the sim at its own time scale.
                            val scale = if (state == FlightState.FLYING) HOP_TIME_SCALE else ORBIT_TIME_SCALE
                            sim.advance(dt * scale)
                            rocketX = rocket.x; rocketY = rocket.y
                            // Below this speed the last heading is kept, for example near the top
                            // of a hop.
                            if (rocket.speed() > 0.4) {
                                rocketHeading = Math.toDegrees(atan2(rocket.vy, rocket.vx)).toFloat()
                            }
                            if (frameTick % 2L == 0L) pushTrail(trail, rocketX, rocketY)

                            // Only the stability hop splashes down.
                            if (state == FlightState.FLYING) {
                                val r = Math.hypot(rocket.x, rocket.y)
                                val radialOut = rocket.x * rocket.vx + rocket.y * rocket.vy  // > 0 when moving away from Earth
                                // A hop starts at r equal to SURFACE_R but moving outward, so this
                                // fires only after it rises and falls back through the surface.
                                // Afterwards the loop ignores PARACHUTE, leaving the rocket at the
                                // crossing point.
                                if (r <= SURFACE_R && radialOut < 0) {
                                    state = FlightState.PARACHUTE
                                    SoundSynth.playPop()
                                    narrator.speak(ScriptKey.ROCKET_A_HOP)
                                }
                            }
                            // Two full laps = a stable orbit; award the sticker once.
                            if (state == FlightState.ORBITING && tracker.update(rocket.x, rocket.y)
                                && tracker.revolutions >= 2 && !stickerGiven) {
                                // Reached only when tracker.update returns true and at least two
                                // revolutions are counted; update runs on every ORBITING frame
                                // because it is evaluated before the stickerGiven check.
                                stickerGiven = true
                                confetti += 1
                                SoundSynth.playFanfare()
                                // Runs in its own coroutine on the composable's scope instead of
                                // inside the frame callback.
                                scope.launch { settings.addSticker(AppSettings.STICKER_ORBIT_MADE) }
                            }
                        }
                        else -> Unit
                    }
                }
                // Updated in every state, including on the pad, so the first step after a state
                // change covers only one frame.
                last = now
                frameTick++
            }
        }
    }

    // Does nothing unless on the pad.
    fun launch() {
        if (state != FlightState.ON_PAD) return
        SoundSynth.playWhoosh()
        trail.clear()
        // Tilt is measured from vertical, giving vx = speed·sinθ and vy = speed·cosθ; tilt 0 goes
        // straight up, and tilt 30 puts half the speed sideways.
        val theta = Math.toRadians(tiltDeg.toDouble())
        // Start from the pad; GravityTurn decides between a hop and a climb to orbit.
        rocket.x = 0.0; rocket.y = SURFACE_R
        when (GravityTurn.outcome(tiltDeg)) {
            GravityTurn.Outcome.HOP -> {
                val speed = OrbitalMath.circularSpeed(SURFACE_R) * HOP_SPEED_FACTOR
                rocket.vx = speed * sin(theta); rocket.vy = speed * cos(theta)
                state = FlightState.FLYING
            }
            GravityTurn.Outcome.ORBIT -> {
                // Leaves the body's velocity untouched, because the climb moves only rocketX/Y and
                // the body gets its orbit velocity at insertion.
                ascendT = 0f
                state = FlightState.ASCENDING
                narrator.speak(ScriptKey.ROCKET_A_ORBIT)
            }
        }
        rocketX = rocket.x; rocketY = rocket.y
        // Uses the same convention as the on-pad drawing, so a tilt of 30 gives a heading of 60°.
        rocketHeading = 90f - tiltDeg
    }

    Box(modifier = modifier.fillMaxSize()) {
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    detectDragGestures { change, _ ->
                        if (state == FlightState.ON_PAD) {
                            // Horizontal drag position sets the tilt: centre
                            // and left give 0°, dragging right tilts up to 70°.
                            val cx = size.width / 2f
                            // Runs from -1 at the left edge through 0 at the centre to 1 at the
                            // right. A drag at three quarters of the width gives 0.5 and a 45°
                            // tilt; the right edge gives 90, clamped to 70.
                            val dx = (change.position.x - cx) / (size.width / 2f)
                            tiltDeg = (dx * 90f).coerceIn(0f, 70f)
                        }
                        // Consumed in every state, even when the tilt cannot change.
                        change.consume()
                    }
                }
        ) {
            // Read frameTick so the canvas redraws every frame.
            @Suppress("UNUSED_EXPRESSION") frameTick
            // One model unit equals s pixels, so Earth's 0.5 radius is half the shorter
            // half-dimension.
            val s = minOf(size.width, size.height) / 2f
            // Earth's centre sits at 96% of the height, so mostly its upper half is visible.
            val cx = size.width / 2f; val cy = size.height * 0.96f

            // Flips y because screen y grows downward.
            fun toScreen(wx: Double, wy: Double) =
                Offset((cx + s * wx).toFloat(), (cy - s * wy).toFloat())

            // Earth at the bottom.
            drawCircle(EarthBlue, radius = (s * SURFACE_R).toFloat(), center = Offset(cx, cy))
            drawCircle(EarthLand, radius = (s * SURFACE_R * 0.25f).toFloat(), center = toScreen(-0.12, 0.39))

            // Dashed ring at the target orbit radius.
            drawCircle(StarGold.copy(alpha = 0.15f), radius = (s * ORBIT_R).toFloat(), center = Offset(cx, cy),
                style = Stroke(width = 3f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 12f))))

            // Trail, older points fainter.
            val tn = trail.size
            trail.forEachIndexed { i, (tx, ty) ->
                val alpha = (i + 1f) / tn
                drawCircle(Color.White.copy(alpha = alpha * 0.3f), radius = 3.5f, center = toScreen(tx, ty))
            }

            // On the pad the fixed pad point is used, since rocketX/Y may still hold the last
            // flight's position.
            val pos = if (state == FlightState.ON_PAD) toScreen(0.0, SURFACE_R) else toScreen(rocketX, rocketY)
            val heading = when (state) {
                FlightState.ON_PAD -> Math.toRadians(90.0 - tiltDeg)
                FlightState.PARACHUTE -> Math.toRadians(90.0)
                else -> Math.toRadians(rocketHeading.toDouble())
            }
            // The flame shows during the climb and while a hop is still moving outward; the orbit
            // coasts.
            val thrusting = state == FlightState.ASCENDING ||
                (state == FlightState.FLYING && (rocket.x * rocket.vx + rocket.y * rocket.vy) > 0)
            if (thrusting) {
                // Flickering flame out the back of the rocket.
                val flicker = 1f + 0.25f * sin((frameTick % 100) * 0.9f)
                val back = heading + PI
                val bx = pos.x + (cos(back) * 16).toFloat()
                // Screen y is subtracted, as in toScreen. The flame base sits 16 px behind the
                // centre and the tip 34·flicker px behind.
                val by = pos.y - (sin(back) * 16).toFloat()
                val flameTip = Offset(pos.x + (cos(back) * 34 * flicker).toFloat(),
                    pos.y - (sin(back) * 34 * flicker).toFloat())
                val flameL = Offset(bx + (cos(back + 1.9) * 7).toFloat(), by - (sin(back + 1.9) * 7).toFloat())
                val flameR = Offset(bx + (cos(back - 1.9) * 7).toFloat(), by - (sin(back - 1.9) * 7).toFloat())
                drawPath(Path().apply { moveTo(flameTip.x, flameTip.y); lineTo(flameL.x, flameL.y); lineTo(flameR.x, flameR.y); close() }, SunGlow)
                drawCircle(SunCore.copy(alpha = 0.9f), radius = 6f * flicker, center = Offset(bx, by))
            }
            // Rocket body: nose + two fins.
            val nose = Offset(pos.x + (cos(heading) * 26).toFloat(), pos.y - (sin(heading) * 26).toFloat())
            // The fins sit 2.5 rad either side of the heading, 14 px out, forming a triangle with
            // the nose.
            val finA = Offset(pos.x + (cos(heading + 2.5) * 14).toFloat(), pos.y - (sin(heading + 2.5) * 14).toFloat())
            val finB = Offset(pos.x + (cos(heading - 2.5) * 14).toFloat(), pos.y - (sin(heading - 2.5) * 14).toFloat())
            drawPath(Path().apply { moveTo(nose.x, nose.y); lineTo(finA.x, finA.y); lineTo(finB.x, finB.y); close() }, RocketCoral)

            if (state == FlightState.PARACHUTE) {
                // Compose measures angles clockwise from three o'clock, so 180° to 360° is the top
                // half, drawn as a canopy above the rocket.
                drawArc(color = Color.White.copy(alpha = 0.9f), startAngle = 180f, sweepAngle = 180f, useCenter = false,
                    topLeft = Offset(pos.x - 24f, pos.y - 56f), size = Size(48f, 40f),
                    style = Stroke(width = 5f))
            }
        }

        Column(
            Modifier.align(Alignment.BottomCenter).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Tilt: ${tiltDeg.toInt()}°  ${if (tiltDeg < 50f) "⬆️" else "↗️"}",
                color = StarGold, fontSize = 18.sp,
            )
            Button(
                onClick = {
                    when (state) {
                        FlightState.ON_PAD -> launch()
                        // Back to the pad with a fresh tracker and trail; stickerGiven is kept.
                        FlightState.PARACHUTE, FlightState.ORBITING -> {
                            state = FlightState.ON_PAD
                            tracker.reset(); trail.clear()
                        }
                        else -> Unit
                    }
                },
                modifier = Modifier.fillMaxWidth().height(60.dp),
                shape = RoundedCornerShape(26.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StarGold),
            ) {
                Text(
                    when (state) {
                        // During the climb or hop the button does nothing and shows an ellipsis.
                        FlightState.ON_PAD -> "🚀 Launch!"
                        FlightState.PARACHUTE, FlightState.ORBITING -> "🔁 Again!"
                        else -> "…"
                    },
                    color = Color(0xFF1A1330), fontSize = 20.sp,
                )
            }
        }

        // Drawn last, so it sits above the canvas and the controls.
        ConfettiOverlay(trigger = confetti, modifier = Modifier.fillMaxSize())
    }
}

/**
 * Called every other frame, so 80 points cover about 160 frames of motion.
 */
private fun pushTrail(trail: ArrayDeque<Pair<Double, Double>>, x: Double, y: Double) {
    trail.addLast(x to y)
    if (trail.size > 80) trail.removeFirst()
}

// Radius of the insertion orbit, in model units.
private const val ORBIT_R = 0.72
// Fraction of the surface circular speed for the hop, so it falls back down.
private const val HOP_SPEED_FACTOR = 0.85
// Smoothstep climb to insertion radius, in wall seconds.
private const val ASCEND_SECONDS = 1.4
private const val INSERT_SIN = 0.2588  // sin(15°)
private const val INSERT_COS = 0.9659  // cos(15°)
// Earth's radius in model units; also the launch pad height.
private const val SURFACE_R = 0.5
// Sim time per wall second for the hop and for the orbit.
private const val HOP_TIME_SCALE = 0.08
/**
 * The orbit runs sim time about three times faster than the hop (0.25 versus 0.08).
 */
private const val ORBIT_TIME_SCALE = 0.25
