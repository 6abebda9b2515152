/*
 * Tests the grown-up settings screen and the sensor test screen. The first test seeds AppSettings,
 * works each control (two sliders, a toggle, two text fields and buttons) and waits for each new
 * value to reach storage before the next step. The second test feeds one rotation through
 * rotationSensor and reads the angles the sensor screen prints.
 */
package com.example.sophiaspace

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.sky.Quat
import com.example.sophiaspace.sky.Vec3
import com.example.sophiaspace.ui.settings.GrownUpSettingsScreen
import com.example.sophiaspace.ui.spike.SensorSpikeScreen
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    // DataStore writes on its own thread, so the test waits for the value to arrive.
    private fun <T> awaitStored(expected: T, read: () -> Flow<T>) =
        compose.waitUntil(5_000) { runBlocking { read().first() } == expected }

    @Test
    fun eachControlReachesTheSettings() {
        var sensorTest = false
        // The second lambda only sets sensorTest, so the last step can check that the Sensor test
        // button calls it.
        val settings = host { narrator, s -> GrownUpSettingsScreen({}, { sensorTest = true }, narrator, s) }
        // Seeded so that a refused save can be seen to leave the city at Home, and so that the
        // toggle has sound effects to turn off.
        runBlocking { settings.setHomeCity("Home", 10f, 20f); settings.setSoundEffectsOn(true) }
        // Sliders are found by their SetProgress action and taken in screen order: the first is
        // voice volume, the second speech rate.
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        awaitStored(0.4f) { settings.voiceVolume }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(1.1f) }
        awaitStored(1.1f) { settings.speechRate }
        // The only toggleable node; clicking it flips sound effects from the seeded true to false.
        compose.onNode(isToggleable()).performClick()
        awaitStored(false) { settings.soundEffectsOn }

        // Text fields in order: city name, then latitude; the latitude field first gets a word, so
        // the save is refused.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextClearance(); fields[0].performTextInput("Oslo")
        fields[1].performTextClearance(); fields[1].performTextInput("north")
        compose.onNodeWithText("Save city").performScrollTo().performClick()
        // The refusal shows a message and leaves the stored city at Home.
        compose.onNodeWithText("must be numbers", substring = true).assertExists()
        awaitStored("Home") { settings.homeCity }
        // Once the field holds a number the save goes through, and both the name and the latitude
        // 95 are stored.
        fields[1].performTextClearance(); fields[1].performTextInput("95")
        compose.onNodeWithText("Save city").performClick()
        awaitStored("Oslo") { settings.homeCity }
        awaitStored(95f) { settings.homeLatitude }

        // A sticker is added first so that the reset has something to clear.
        runBlocking { settings.addSticker(AppSettings.STICKER_DAY_MADE) }
        compose.onNodeWithText("Reset progress").performScrollTo().performClick()
        awaitStored(emptySet<String>()) { settings.stickers }
        compose.onNodeWithText("Sensor test").performScrollTo().performClick()
        assertTrue(sensorTest)
    }

    @Test
    fun sensorTestShowsTheAnglesOfARotationEvent() {
        val rotate = rotationSensor()
        host { _, _ -> SensorSpikeScreen(onBack = {}) }
        // Before any sensor event, two places on the screen read not available.
        compose.onAllNodesWithText("not available").assertCountEquals(2)
        // Turned 30° anticlockwise about the vertical: the compass heading falls by 30°.
        rotate(Quat.axisAngle(Vec3(0.0, 0.0, 1.0), Math.toRadians(30.0)))
        compose.onNodeWithText("azimuth -30°,", substring = true).assertExists()
    }
}
