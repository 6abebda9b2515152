package com.example.sophiaspace.ui.sandbox

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sophiaspace.audio.NarrationManager
import com.example.sophiaspace.audio.ScriptKey
import com.example.sophiaspace.audio.SoundSynth
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.physics.Body
import com.example.sophiaspace.physics.GravitySim
import com.example.sophiaspace.physics.OrbitalMath
import com.example.sophiaspace.physics.OrbitalMath.Verdict
import com.example.sophiaspace.theme.EarthBlue
import com.example.sophiaspace.theme.MarsRed
import com.example.sophiaspace.theme.MercuryTan
import com.example.sophiaspace.theme.MoonGray
import com.example.sophiaspace.theme.SpaceNight
import com.example.sophiaspace.theme.StarGold
import com.example.sophiaspace.theme.SunCore
import com.example.sophiaspace.theme.SunGlow
import com.example.sophiaspace.theme.TooColdTint
import com.example.sophiaspace.theme.TooHotTint
import com.example.sophiaspace.theme.VenusCream
import com.example.sophiaspace.ui.components.ConfettiOverlay
import com.example.sophiaspace.ui.components.ScreenHeader
import kotlinx.coroutines.launch
import kotlin.math.hypot
import kotlin.math.sign

// Model units shown from the centre to the nearer screen edge.
private const val EXTENT = 1.7f
// Sim time per wall second: Earth's year around the Sun takes about 12 s.
private const val TIME_SCALE = 0.5
// The centre body's radius; reaching it is a crash.
private const val CENTRE_R = 0.15
// Farther than this is well off screen, and lost.
private const val LOST_R = 4.0
private const val GLIDE_SECONDS = 1.5f

private val COLORS = mapOf(
    "earth" to EarthBlue, "moon" to MoonGray, "mercury" to MercuryTan, "venus" to VenusCream, "mars" to MarsRed,
)

/** Everything starts on a circle around a fixed centre of mass 1, going anticlockwise. */
private fun scene(sunFamily: Boolean): List<Body> {
    val centre = if (sunFamily) Body("sun", "Sun", 1.0, 0.0, 0.0, 0.0, 0.0, fixed = true)
    else Body("earth", "Earth", 1.0, 0.0, 0.0, 0.0, 0.0, fixed = true, isPlanet = true)
    val orbits = if (sunFamily) {
        listOf("mercury" to 0.4, "venus" to 0.7, "earth" to 1.0, "mars" to 1.5)
    } else {
        listOf("moon" to 1.0)
    }
    return listOf(centre) + orbits.map { (id, r) ->
        Body(id, id.replaceFirstChar { it.uppercase() }, 0.0, r, 0.0, 0.0, OrbitalMath.circularSpeed(r), isPlanet = id != "moon")
    }
}

@Composable
fun SandboxScreen(
    onBack: () -> Unit,
    narrator: NarrationManager,
    settings: AppSettings,
    modifier: Modifier = Modifier,
) {
    var sunFamily by remember { mutableStateOf(false) }
    val bodies = remember(sunFamily) { scene(sunFamily) }
    val homes = remember(sunFamily) { scene(sunFamily) }
    val sim = remember(sunFamily) { GravitySim(bodies, compress = 0.001) }
    // Bodies that crashed or got lost: announced once and no longer drawn.
    val gone = remember(sunFamily) { mutableSetOf<String>() }
    var held by remember(sunFamily) { mutableStateOf<Body?>(null) }
    // +1 anticlockwise, -1 clockwise: the way the held body was going round when grabbed.
    var turn by remember { mutableFloatStateOf(1f) }
    var disturbed by remember(sunFamily) { mutableStateOf(false) }
    var glide by remember(sunFamily) { mutableFloatStateOf(-1f) }  // -1 while not gliding home
    val glideFrom = remember(sunFamily) { mutableListOf<Pair<Double, Double>>() }
    var frameTick by remember { mutableLongStateOf(0L) }
    var confetti by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(sunFamily) {
        narrator.speak(if (sunFamily) ScriptKey.SANDBOX_SUN_INTRO else ScriptKey.SANDBOX_EARTH_MOON_INTRO)
    }
    LaunchedEffect(sunFamily) {
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                val dt = if (last == 0L) 0.0 else ((now - last) / 1_000_000_000.0).coerceAtMost(0.05)
                last = now
                frameTick++
                if (glide >= 0f) {
                    glide = (glide + dt.toFloat() / GLIDE_SECONDS).coerceAtMost(1f)
                    val k = glide * glide * (3 - 2 * glide)
                    bodies.forEachIndexed { i, b ->
                        val h = homes[i]
                        b.x = glideFrom[i].first + (h.x - glideFrom[i].first) * k
                        b.y = glideFrom[i].second + (h.y - glideFrom[i].second) * k
                        b.vx = h.vx; b.vy = h.vy
                    }
                    if (glide >= 1f) {
                        glide = -1f
                        gone.clear()
                        disturbed = false
                        confetti += 1
                        SoundSynth.playFanfare()
                        narrator.speak(ScriptKey.CONSEQUENCE_RESTORED)
                        val sticker = if (sunFamily) AppSettings.STICKER_SUN_FAMILY_FIXED else AppSettings.STICKER_MOON_FIXED
                        scope.launch { settings.addSticker(sticker) }
                    }
                    return@withFrameNanos
                }
                sim.advance(dt * TIME_SCALE)
                held?.let { it.vx = 0.0; it.vy = 0.0 }
                for (b in bodies) {
                    if (b.fixed || b.id in gone || b === held) continue
                    val r = hypot(b.x, b.y)
                    val line = when {
                        r < CENTRE_R -> ScriptKey.CONSEQUENCE_CRASHED
                        r > LOST_R -> ScriptKey.CONSEQUENCE_LOST
                        else -> continue
                    }
                    gone += b.id
                    disturbed = true
                    SoundSynth.playPop()
                    narrator.speak(line)
                }
            }
        }
    }

    Box(modifier.fillMaxSize()) {
        Canvas(
            Modifier.fillMaxSize().pointerInput(sunFamily) {
                val tracker = VelocityTracker()
                val scale = minOf(size.width, size.height) / 2f / EXTENT
                val centre = Offset(size.width / 2f, size.height / 2f)
                fun model(p: Offset) = Pair(((p.x - centre.x) / scale).toDouble(), ((centre.y - p.y) / scale).toDouble())
                detectDragGestures(
                    orientationLock = null,
                    onDragStart = { down, _, _ ->
                        val (x, y) = model(down.position)
                        // The nearest body within a finger's width, if any.
                        held = bodies.filter { !it.fixed && it.id !in gone && glide < 0f }
                            .minByOrNull { hypot(it.x - x, it.y - y) }
                            ?.takeIf { hypot(it.x - x, it.y - y) * scale < 48.dp.toPx() }
                        tracker.resetTracking()
                        held?.let {
                            turn = sign(it.x * it.vy - it.y * it.vx).toFloat().takeIf { t -> t != 0f } ?: 1f
                            narrator.speak(ScriptKey.SANDBOX_GRABBED)
                        }
                    },
                    onDrag = { change, _ ->
                        val b = held ?: return@detectDragGestures
                        tracker.addPosition(change.uptimeMillis, change.position)
                        val (x, y) = model(change.position)
                        b.x = x; b.y = y
                        change.consume()
                    },
                    onDragEnd = { up ->
                        val b = held ?: return@detectDragGestures
                        held = null
                        // The lift itself counts, so a finger held still lets go with no fling.
                        tracker.addPosition(up.uptimeMillis, up.position)
                        // The circular speed for the new radius, the same way round as before, plus
                        // the finger's fling in sim units.
                        val r = hypot(b.x, b.y)
                        val v = OrbitalMath.circularSpeed(r) * turn
                        val fling = tracker.calculateVelocity()
                        b.vx = -b.y / r * v + fling.x / scale / TIME_SCALE
                        b.vy = b.x / r * v - fling.y / scale / TIME_SCALE
                        disturbed = true
                        val verdict = OrbitalMath.judge(b.x, b.y, b.vx, b.vy, sunFamily && b.id == "earth")
                        narrator.speak(
                            when (verdict) {
                                Verdict.ESCAPED -> ScriptKey.CONSEQUENCE_ESCAPED
                                Verdict.WOBBLY -> ScriptKey.CONSEQUENCE_WOBBLY
                                Verdict.TOO_HOT -> ScriptKey.CONSEQUENCE_TOO_HOT
                                Verdict.TOO_COLD -> ScriptKey.CONSEQUENCE_TOO_COLD
                                Verdict.NEW_ORBIT -> ScriptKey.SANDBOX_NEW_ORBIT
                            },
                        )
                    },
                )
            },
        ) {
            @Suppress("UNUSED_EXPRESSION") frameTick
            val scale = minOf(size.width, size.height) / 2f / EXTENT
            val centre = center
            fun at(b: Body) = Offset(centre.x + scale * b.x.toFloat(), centre.y - scale * b.y.toFloat())
            val hub = bodies[0]
            if (sunFamily) drawCircle(SunGlow.copy(alpha = 0.35f), radius = 1.6f * CENTRE_R.toFloat() * scale, center = at(hub))
            drawCircle(if (sunFamily) SunCore else EarthBlue, radius = CENTRE_R.toFloat() * scale, center = at(hub))
            for (b in bodies.drop(1)) {
                if (b.id in gone) continue
                val r = hypot(b.x, b.y)
                // Earth glows hot or cold while it is outside its comfortable band.
                if (sunFamily && b.id == "earth" && (r < OrbitalMath.TOO_HOT_R || r > OrbitalMath.TOO_COLD_R)) {
                    val tint = if (r < OrbitalMath.TOO_HOT_R) TooHotTint else TooColdTint
                    drawCircle(tint.copy(alpha = 0.5f), radius = 0.12f * scale, center = at(b))
                }
                drawCircle(COLORS.getValue(b.id), radius = 0.07f * scale, center = at(b))
            }
        }

        Column(Modifier.fillMaxWidth()) {
            ScreenHeader("Playground", onBack)
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(!sunFamily, { sunFamily = false }, label = { Text("Earth & Moon") })
                FilterChip(sunFamily, { sunFamily = true }, label = { Text("Sun's family") })
            }
        }
        if (disturbed && glide < 0f) {
            Button(
                onClick = {
                    held = null
                    glideFrom.clear()
                    bodies.mapTo(glideFrom) { it.x to it.y }
                    glide = 0f
                    narrator.speak(ScriptKey.PUT_IT_BACK)
                },
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp).fillMaxWidth().height(64.dp),
                shape = RoundedCornerShape(26.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StarGold),
            ) { Text("✨ Put it back", color = SpaceNight, fontSize = 22.sp) }
        }
        ConfettiOverlay(trigger = confetti, modifier = Modifier.fillMaxSize())
    }
}
