/*
 * Tests the sandbox: OrbitalMath.judge classifies a released body from its position and velocity,
 * and SandboxScreen is driven by a drag that pulls Earth outward and then by the put-back button.
 * The screen test holds the clock and checks the narrated lines in order (intro, too cold, put it
 * back, restored), then waits for the sticker for a fixed Sun family.
 */
package com.example.sophiaspace

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.example.sophiaspace.audio.ScriptKey
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.physics.OrbitalMath
import com.example.sophiaspace.physics.OrbitalMath.Verdict
import com.example.sophiaspace.ui.sandbox.SandboxScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class SandboxTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aReleaseIsJudgedByItsOrbit() {
        // Each case gives a point and a velocity at right angles to its radius, with sqrt(1 / r)
        // used as the circular speed; at radius 1, a speed of 1.5 escapes and 0.7 gives a wobbly
        // orbit.
        assertEquals(Verdict.ESCAPED, OrbitalMath.judge(1.0, 0.0, 0.0, 1.5, true))
        assertEquals(Verdict.WOBBLY, OrbitalMath.judge(1.0, 0.0, 0.0, 0.7, true))
        // Radius 0.5 with speed √2 = sqrt(1 / 0.5) is circular, yet it is judged too hot with the
        // last flag true and a plain new orbit with it false.
        assertEquals(Verdict.TOO_HOT, OrbitalMath.judge(0.5, 0.0, 0.0, sqrt(2.0), true))
        // Radius 1.6, moving the other way round at its circular speed: too cold.
        assertEquals(Verdict.TOO_COLD, OrbitalMath.judge(0.0, 1.6, -sqrt(1 / 1.6), 0.0, true))
        assertEquals(Verdict.NEW_ORBIT, OrbitalMath.judge(1.2, 0.0, 0.0, sqrt(1 / 1.2), true))
        assertEquals(Verdict.NEW_ORBIT, OrbitalMath.judge(0.5, 0.0, 0.0, sqrt(2.0), false))
    }

    @Test
    fun earthDraggedFarOutIsTooColdAndPutBack() {
        compose.mainClock.autoAdvance = false
        val settings = host { narrator, s -> SandboxScreen({}, narrator, s) }
        compose.onNodeWithText("Sun's family").performClick()
        compose.mainClock.advanceTimeByFrame()
        assertEquals(ScriptKey.SANDBOX_SUN_INTRO.line, lastSpoken())
        compose.onRoot().performTouchInput {
            // Earth starts 1 unit right of the Sun, with 1.7 units to the nearer edge.
            val unit = minOf(width, height) / 2f / 1.7f
            down(center + Offset(unit, 0f))
            // Ten moves of 0.06 units each carry Earth from 1 to 1.6 units out, the radius the
            // too-cold case above uses.
            for (i in 1..10) moveTo(center + Offset(unit * (1f + 0.06f * i), 0f))
            // Held still before letting go, so there is no fling.
            advanceEventTime(300)
            up()
        }
        // One frame after the release lets the screen judge where Earth was dropped.
        compose.mainClock.advanceTimeByFrame()
        assertEquals(ScriptKey.CONSEQUENCE_TOO_COLD.line, lastSpoken())
        compose.onNodeWithText("✨ Put it back").performClick()
        assertEquals(ScriptKey.PUT_IT_BACK.line, lastSpoken())
        // 2.5 seconds let the restore finish before the restored line and the sticker are checked.
        compose.mainClock.advanceTimeBy(2_500)
        assertEquals(ScriptKey.CONSEQUENCE_RESTORED.line, lastSpoken())
        compose.awaitSticker(settings, AppSettings.STICKER_SUN_FAMILY_FIXED)
    }
}
