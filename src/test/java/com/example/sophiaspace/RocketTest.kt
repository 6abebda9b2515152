/*
 * Tests the rocket lessons: first the CatchMars geometry on its own, then RocketScreen driven by
 * taps and swipes while the compose clock is held, so time moves only when a test advances it. One
 * test aims at the point CatchMars.leadPoint gives and expects the success line and the Mars
 * sticker. The other sets the tilt with the width of a swipe and expects an orbit at 60° and a hop
 * at 0°.
 */
package com.example.sophiaspace

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.example.sophiaspace.audio.ScriptKey
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.lessons.CatchMars
import com.example.sophiaspace.ui.rocket.RocketScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RocketTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Turns the lead point for a given Mars angle into a launch direction: the angle from Earth's
     * position to that point, found with atan2(dy, dx).
     */
    private fun leadAim(marsAngle: Double): Double {
        val (x, y) = CatchMars.leadPoint(marsAngle)
        return atan2(y - CatchMars.EARTH_Y, x - CatchMars.EARTH_X)
    }

    @Test
    fun theLeadPointIsACatchAndAimingStraightAtMarsIsNot() {
        // Aiming at where Mars will be counts as a catch; aiming at where Mars is now, marsAt(1.0,
        // 0.0), does not.
        assertTrue(CatchMars.isCatch(leadAim(1.0), 1.0))
        val (mx, my) = CatchMars.marsAt(1.0, 0.0)
        assertFalse(CatchMars.isCatch(atan2(my - CatchMars.EARTH_Y, mx - CatchMars.EARTH_X), 1.0))
    }

    private fun show(): AppSettings {
        // The clock is frozen before the screen is built, so each test drives time frame by frame.
        compose.mainClock.autoAdvance = false
        return host { narrator, settings -> RocketScreen({}, narrator, settings) }
    }

    @Test
    fun aimingAtTheLeadPointCatchesMars() {
        val settings = show()
        compose.onNodeWithText("Catch Mars").performClick()
        compose.mainClock.advanceTimeByFrame()
        // One frame is enough for the intro line to be spoken.
        assertEquals(ScriptKey.ROCKET_B_INTRO.line, lastSpoken())
        // With the clock held, Mars still stands where it starts.
        val aim = leadAim(CatchMars.MARS_START)
        compose.onRoot().performTouchInput {
            // Screen y grows downward, so the sine term is negated to turn the math angle into a
            // swipe direction; the 200 px only sets the swipe's length.
            swipe(center, center + Offset(200f * cos(aim).toFloat(), -200f * sin(aim).toFloat()))
        }
        compose.onNodeWithText("🚀 Launch!").performClick()
        // Eight seconds of clock let the flight run before the result line is read.
        compose.mainClock.advanceTimeBy(8_000)
        assertEquals(ScriptKey.ROCKET_B_SUCCESS.line, lastSpoken())
        compose.awaitSticker(settings, AppSettings.STICKER_MARS_CAUGHT)
    }

    @Test
    fun liftOffOrbitsFromSixtyDegreesAndHopsUpright() {
        show()
        compose.mainClock.advanceTimeByFrame()
        assertEquals(ScriptKey.ROCKET_A_INTRO.line, lastSpoken())
        // By this arithmetic half the width stands for 90° of tilt; a 60.5° swipe is expected to
        // show as Tilt: 60°.
        compose.onRoot().performTouchInput { swipe(center, center + Offset(width / 2f * 60.5f / 90f, 0f)) }
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("Tilt: 60°", substring = true).assertExists()
        compose.onNodeWithText("🚀 Launch!").performClick()
        // The orbit line is checked straight after the tap, with no clock advanced.
        assertEquals(ScriptKey.ROCKET_A_ORBIT.line, lastSpoken())
        compose.mainClock.advanceTimeBy(3_000)
        compose.onNodeWithText("🔁 Again!").performClick()
        compose.onRoot().performTouchInput { swipe(center, center - Offset(width / 4f, 0f)) }
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("Tilt: 0°", substring = true).assertExists()
        compose.onNodeWithText("🚀 Launch!").performClick()
        // Twenty seconds are allowed for the upright launch to end before its hop line is read.
        compose.mainClock.advanceTimeBy(20_000)
        assertEquals(ScriptKey.ROCKET_A_HOP.line, lastSpoken())
    }
}
