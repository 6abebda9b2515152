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
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sophiaspace.audio.NarrationManager
import com.example.sophiaspace.audio.NarrationManager.Priority
import com.example.sophiaspace.audio.ScriptKey
import com.example.sophiaspace.audio.SoundSynth
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.lessons.CatchMars
import com.example.sophiaspace.theme.EarthBlue
import com.example.sophiaspace.theme.MarsRed
import com.example.sophiaspace.theme.RocketCoral
import com.example.sophiaspace.theme.SpaceNight
import com.example.sophiaspace.theme.StarGold
import com.example.sophiaspace.theme.SunCore
import com.example.sophiaspace.theme.SunGlow
import com.example.sophiaspace.ui.components.ConfettiOverlay
import com.example.sophiaspace.ui.components.ScreenHeader
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** The rocket's two lessons, one at a time: lift-off into orbit, then catching Mars. */
@Composable
fun RocketScreen(
    onBack: () -> Unit,
    narrator: NarrationManager,
    settings: AppSettings,
    modifier: Modifier = Modifier,
) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(modifier.fillMaxSize()) {
        ScreenHeader("Rocket", onBack)
        TabRow(selectedTabIndex = tab) {
            Tab(tab == 0, { tab = 0 }, text = { Text("Lift-off") })
            Tab(tab == 1, { tab = 1 }, text = { Text("Catch Mars") })
        }
        if (tab == 0) {
            GravityTurnLesson(narrator, settings, Modifier.weight(1f))
        } else {
            CatchMarsLesson(narrator, settings, Modifier.weight(1f))
        }
    }
}

/**
 * Lesson B: Mars keeps moving while the rocket flies, so aiming straight at it misses. A miss
 * leaves a ghost where Mars was at launch and a sparkle at the lead point, which follows Mars.
 */
@Composable
private fun CatchMarsLesson(narrator: NarrationManager, settings: AppSettings, modifier: Modifier) {
    var time by remember { mutableDoubleStateOf(0.0) }
    var aim by remember { mutableDoubleStateOf(PI / 2) }
    var launchedAt by remember { mutableStateOf<Double?>(null) }
    var launchAim by remember { mutableDoubleStateOf(0.0) }
    var caught by remember { mutableStateOf<Boolean?>(null) }
    var hinted by remember { mutableStateOf(false) }
    var confetti by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    fun marsAngle(t: Double) = CatchMars.MARS_START + CatchMars.MARS_SPEED * t

    LaunchedEffect(Unit) { narrator.speak(ScriptKey.ROCKET_B_INTRO) }
    LaunchedEffect(Unit) {
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                // Capped like lesson A, so a stalled frame can't jump Mars forward.
                if (last != 0L) time += ((now - last) / 1_000_000_000.0).coerceAtMost(0.05)
                last = now
                val start = launchedAt
                if (start != null && caught == null && time - start >= CatchMars.arrivalTime(launchAim)) {
                    if (CatchMars.isCatch(launchAim, marsAngle(start))) {
                        caught = true
                        confetti += 1
                        SoundSynth.playFanfare()
                        narrator.speak(ScriptKey.ROCKET_B_SUCCESS)
                        scope.launch { settings.addSticker(AppSettings.STICKER_MARS_CAUGHT) }
                    } else {
                        caught = false
                        hinted = true
                        SoundSynth.playPop()
                        narrator.speak(ScriptKey.ROCKET_B_MISS_GHOST)
                        // Queued, so the miss line is heard to the end first.
                        narrator.speak(ScriptKey.ROCKET_B_HINT, Priority.ENQUEUE)
                    }
                }
            }
        }
    }

    Box(modifier.fillMaxSize()) {
        Canvas(
            Modifier.fillMaxSize().pointerInput(Unit) {
                // The arrow points the way the finger moves (screen y grows downward).
                detectDragGestures { change, drag ->
                    if (launchedAt == null) aim = atan2(-drag.y.toDouble(), drag.x.toDouble())
                    change.consume()
                }
            },
        ) {
            val s = minOf(size.width, size.height) / 2f / (CatchMars.MARS_R.toFloat() + 0.25f)
            val c = Offset(size.width / 2f, size.height * 0.45f)
            fun at(p: Pair<Double, Double>) = Offset(c.x + s * p.first.toFloat(), c.y - s * p.second.toFloat())
            val earth = at(CatchMars.EARTH_X to CatchMars.EARTH_Y)

            drawCircle(SunGlow.copy(alpha = 0.35f), radius = 0.3f * s, center = c)
            drawCircle(SunCore, radius = 0.18f * s, center = c)
            drawCircle(EarthBlue.copy(alpha = 0.2f), radius = s, center = c, style = Stroke(2f))
            drawCircle(
                MarsRed.copy(alpha = 0.3f), radius = CatchMars.MARS_R.toFloat() * s, center = c,
                style = Stroke(2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))),
            )
            drawCircle(EarthBlue, radius = 0.1f * s, center = earth)
            drawCircle(MarsRed, radius = 0.09f * s, center = at(CatchMars.marsAt(marsAngle(time), 0.0)))
            if (hinted && caught != true) {
                val p = at(CatchMars.leadPoint(marsAngle(time)))
                val r = 0.08f * s * (1f + 0.25f * sin(time.toFloat() * 8f))
                drawLine(StarGold, Offset(p.x - r, p.y), Offset(p.x + r, p.y), strokeWidth = 4f)
                drawLine(StarGold, Offset(p.x, p.y - r), Offset(p.x, p.y + r), strokeWidth = 4f)
            }
            val start = launchedAt
            // After a miss, a ghost where Mars was at launch.
            if (start != null && caught == false) {
                drawCircle(MarsRed.copy(alpha = 0.3f), radius = 0.09f * s, center = at(CatchMars.marsAt(marsAngle(start), 0.0)))
            }
            if (start == null) {
                val tip = Offset(earth.x + 0.45f * s * cos(aim).toFloat(), earth.y - 0.45f * s * sin(aim).toFloat())
                drawLine(StarGold, earth, tip, strokeWidth = 6f)
                drawCircle(StarGold, radius = 8f, center = tip)
            } else {
                val t = minOf(time - start, CatchMars.arrivalTime(launchAim))
                drawCircle(RocketCoral, radius = 0.05f * s, center = at(CatchMars.rocketAt(launchAim, t)))
            }
        }

        Button(
            onClick = {
                if (launchedAt == null) {
                    launchedAt = time
                    launchAim = aim
                    SoundSynth.playWhoosh()
                } else if (caught != null) {
                    launchedAt = null
                    caught = null
                }
            },
            modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp).fillMaxWidth().height(60.dp),
            shape = RoundedCornerShape(26.dp),
            colors = ButtonDefaults.buttonColors(containerColor = StarGold),
        ) {
            val label = when {
                launchedAt == null -> "🚀 Launch!"
                caught == null -> "…"
                else -> "🔁 Again!"
            }
            Text(label, color = SpaceNight, fontSize = 20.sp)
        }

        ConfettiOverlay(trigger = confetti, modifier = Modifier.fillMaxSize())
    }
}
