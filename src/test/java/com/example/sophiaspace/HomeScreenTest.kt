package com.example.sophiaspace

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation3.runtime.NavKey
import com.example.sophiaspace.audio.ScriptKey
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.ui.home.HomeScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val opened = mutableListOf<NavKey>()

    private fun show() = host { narrator, settings ->
        HomeScreen(onNavigate = { opened += it }, narrator = narrator, settings = settings)
    }

    @Test
    fun aTileTapSpeaksItsLineAndOpensItsScreen() {
        show()
        compose.onNodeWithText("Day & Night").performClick()
        assertEquals(ScriptKey.HOME_DAY_NIGHT.line, lastSpoken())
        assertEquals(listOf<NavKey>(DayNight), opened)
    }

    @Test
    fun aStoredStickerShowsItsEmoji() {
        val settings = show()
        runBlocking { settings.addSticker(AppSettings.STICKER_MARS_CAUGHT) }
        compose.awaitText("🚀")
    }

    @Test
    fun theGateOpensOnlyOnTheRightAnswer() {
        show()
        compose.onNodeWithText("⚙️").performClick()
        assertEquals(ScriptKey.GATE_PROMPT.line, lastSpoken())
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Not quite", substring = true).assertExists()
        val question = compose.onNodeWithText("What is", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        val (a, b) = Regex("(\\d+) × (\\d+)").find(question)!!.destructured
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("${a.toInt() * b.toInt() + 1}")
        compose.onNodeWithText("OK").performClick()
        assertTrue(opened.isEmpty())
        field.performTextClearance()
        field.performTextInput("${a.toInt() * b.toInt()}")
        compose.onNodeWithText("OK").performClick()
        assertEquals(listOf<NavKey>(GrownUpSettings), opened)
    }
}
