/*
 * Drives the orbit, day-and-night and moon lessons through host with touches, slider actions and
 * clock steps. Each test checks the narrated lines by ScriptKey and waits for the lesson's sticker
 * to be stored. A final test draws moon phases into a bitmap and measures how much of the disc is
 * lit.
 */
package com.example.sophiaspace

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.example.sophiaspace.audio.ScriptKey
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.ui.components.drawMoonPhase
import com.example.sophiaspace.ui.lessons.DayNightScreen
import com.example.sophiaspace.ui.lessons.MoonPhasesScreen
import com.example.sophiaspace.ui.lessons.OrbitsScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class LessonsTest {
    /**
     * An empty rule, because host sets the content on its own activity.
     */
    @get:Rule val compose = createEmptyComposeRule()

    // A full turn anticlockwise around the centre from [from], and a little over: the touch slop
    // takes the first few degrees.
    private fun TouchInjectionScope.circle(from: Double) {
        // The radius is a third of the smaller side, so the circle stays inside the node.
        val r = minOf(width, height) / 3f
        // Y is negated because screen y grows downward; a rising angle therefore moves
        // anticlockwise.
        fun at(a: Double) = center + Offset(r * cos(a).toFloat(), -r * sin(a).toFloat())
        down(at(from))
        // 54 steps of 7.5° come to 405°, a full turn plus 45° to cover the slop.
        for (i in 1..54) moveTo(at(from + 2 * PI * i / 48))
        up()
    }

    @Test
    fun spinningTheMagicClockHighShowsAYear() {
        // With the clock held, frames advance only when the test steps them.
        compose.mainClock.autoAdvance = false
        val settings = host { narrator, s -> OrbitsScreen({}, narrator, s) }
        compose.mainClock.advanceTimeByFrame()
        assertEquals(ScriptKey.ORBITS_INTRO.line, lastSpoken())
        compose.onRoot().performTouchInput {
            // Earth starts 1 unit right of the Sun, with 1.7 units to the nearer edge.
            click(center + Offset(minOf(width, height) / 2f / 1.7f, 0f))
        }
        compose.mainClock.advanceTimeByFrame()
        assertEquals(ScriptKey.ORBITS_SPIN_MARKER.line, lastSpoken())
        // Sets the slider node's progress straight to 10 through its semantics action.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        assertEquals(ScriptKey.ORBITS_FAST.line, lastSpoken())
        // Three held seconds at the fast setting are expected to complete a year.
        compose.mainClock.advanceTimeBy(3_000)
        assertEquals(ScriptKey.ORBITS_YEAR_DONE.line, lastSpoken())
        compose.awaitSticker(settings, AppSettings.STICKER_YEAR_WATCHED)
    }

    @Test
    fun aFullSpinMakesSunsetSunriseAndADay() {
        val settings = host { narrator, s -> DayNightScreen({}, narrator, s) }
        compose.onRoot().performTouchInput { circle(0.0) }
        compose.waitForIdle()
        // The house starts in the morning: it turns into night, back into day, then the turn ends.
        assertEquals(
            listOf(ScriptKey.DAYNIGHT_SUNSET, ScriptKey.DAYNIGHT_SUNRISE, ScriptKey.DAYNIGHT_DONE).map { it.line },
            spoken().filter { it != ScriptKey.DAYNIGHT_INTRO.line },
        )
        compose.awaitSticker(settings, AppSettings.STICKER_DAY_MADE)
    }

    @Test
    fun draggingTheMoonAllTheWayRoundIsAMonth() {
        val settings = host { narrator, s -> MoonPhasesScreen({}, narrator, s) }
        assertEquals(ScriptKey.MOON_INTRO.line, lastSpoken())
        // The drag starts at the top of the circle, π/2 anticlockwise from the right.
        compose.onRoot().performTouchInput { circle(PI / 2) }
        compose.waitForIdle()
        assertEquals(ScriptKey.MOON_CYCLE_DONE.line, lastSpoken())
        compose.awaitSticker(settings, AppSettings.STICKER_MOON_CYCLE)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePhaseWindowIsDarkAtNewHalfAtQuarterAndLitAtFull() {
        fun litFraction(phase: Double): Double {
            // A 101 px bitmap, centred at 50.5 with a radius of 50, so the disc fits inside.
            val bitmap = ImageBitmap(101, 101)
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(bitmap), Size(101f, 101f)) {
                drawMoonPhase(Offset(50.5f, 50.5f), 50f, phase)
            }
            val pixels = IntArray(101 * 101).also { bitmap.readPixels(it) }
            // Pixels with non-zero alpha form the drawn disc; everything else stays transparent.
            val disc = pixels.filter { it ushr 24 != 0 }
            // A pixel counts as lit when its red channel is above 150. The fraction should be
            // about 0 at phase 0, ½ at 0.25 and 0.75, and 1 at 0.5, within 0.03.
            return disc.count { (it shr 16 and 0xFF) > 150 }.toDouble() / disc.size
        }
        assertEquals(0.0, litFraction(0.0), 0.03)
        assertEquals(0.5, litFraction(0.25), 0.03)
        assertEquals(1.0, litFraction(0.5), 0.03)
        assertEquals(0.5, litFraction(0.75), 0.03)
    }
}
