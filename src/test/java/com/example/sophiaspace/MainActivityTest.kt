/*
 * Launches MainActivity under Robolectric and drives it through its visible text. The tests check
 * that every home tile opens and returns, that the settings gate needs the right product, and that
 * values written to AppSettings reach the stickers shown and the narrator. Each launch creates a
 * new TTS engine, so readyTts runs after every launch.
 */
package com.example.sophiaspace

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.sophiaspace.audio.ScriptKey
import com.example.sophiaspace.data.AppSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * readyTts must follow the launch, since the activity creates the TTS engine it acts on.
     */
    private fun start() = ActivityScenario.launch(MainActivity::class.java).also { readyTts() }

    private fun tap(text: String) {
        compose.tapText(text)
        // A second of clock after each tap lets navigation and its animations finish while the
        // clock is held.
        compose.runFor(1_000)
    }

    @Test
    fun everyTileOpensItsScreenAndBackReturnsHome() {
        // As in a fresh process: no welcome said yet.
        Class.forName("com.example.sophiaspace.ui.home.HomeScreenKt").getDeclaredField("welcomedThisSession")
            .apply { isAccessible = true }.setBoolean(null, false)
        // The welcome flag is cleared once above and set by the first launch, so only index 0
        // expects the welcome.
        listOf("Playground", "Spinning", "Day & Night", "The Moon", "Rocket", "Night Sky").forEachIndexed { i, tile ->
            // These animate every frame and never settle: the clock moves when the test moves it.
            compose.mainClock.autoAdvance = tile !in setOf("Playground", "Spinning", "Rocket", "Night Sky")
            // use closes each scenario, so every tile starts from a fresh launch.
            start().use {
                compose.mainClock.advanceTimeByFrame()
                // Said once a process.
                assertEquals(i == 0, ScriptKey.HOME_WELCOME.line in spoken())
                tap(tile)
                compose.onNodeWithText("Nova's Space").assertDoesNotExist()
                compose.onNodeWithText(tile).assertExists()
                tap("⬅ Back")
                compose.onNodeWithText("Nova's Space").assertExists()
            }
        }
        // The tile's own line came first.
        assertEquals(ScriptKey.HOME_SKY.line, spoken().first())
    }

    @Test
    fun theGateOpensSettingsOnlyOnTheRightAnswer() {
        start()
        compose.onNodeWithText("⚙️").performClick()
        assertEquals(ScriptKey.GATE_PROMPT.line, lastSpoken())
        val question = compose.onNodeWithText("What is", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        // Takes the two factors from the prompt; "What is 3 × 4" gives 3 and 4, and the answer
        // typed is 12.
        val (a, b) = Regex("(\\d+) × (\\d+)").find(question)!!.destructured
        // Pressing OK with the field still empty must show the "Not quite" message.
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Not quite", substring = true).assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("${a.toInt() * b.toInt()}")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Grown-up settings").assertExists()
    }

    @Test
    fun storedStickersAndVoiceSettingsReachTheApp() {
        lateinit var activity: MainActivity
        // onActivity runs the block synchronously, so the activity is set before it is used below.
        start().onActivity { activity = it }
        runBlocking {
            // A second AppSettings on the same context writes to the store the app reads.
            AppSettings(activity).run {
                addSticker(AppSettings.STICKER_MARS_CAUGHT)
                setVoiceVolume(0.5f)
                setSpeechRate(0.7f)
            }
        }
        // DataStore's values arrive from another thread.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("🚀").fetchSemanticsNodes().isNotEmpty() }
        // Waits until the narrator has picked up both values from the settings flows.
        compose.waitUntil(5_000) { activity.narrator.volume == 0.5f && activity.narrator.rate == 0.7f }
    }
}
