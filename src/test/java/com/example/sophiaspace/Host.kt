package com.example.sophiaspace

import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.sophiaspace.audio.NarrationManager
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.theme.SophiaSpaceTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

// The TTS engine is the host's: this plays its part, reporting the last engine made ready.
fun readyTts() {
    ShadowTextToSpeech.addLanguageAvailability(Locale.US)
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
}

fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

fun lastSpoken(): String? = spoken().lastOrNull()

/** Shows [content] in the app's theme with a ready narrator and settings that start with no progress. */
fun host(content: @Composable (NarrationManager, AppSettings) -> Unit): AppSettings {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val settings = AppSettings(activity)
    runBlocking { settings.resetProgress() }
    val narrator = NarrationManager(activity)
    readyTts()
    activity.setContent { SophiaSpaceTheme { content(narrator, settings) } }
    return settings
}

fun stickers(settings: AppSettings): Set<String> = runBlocking { settings.stickers.first() }

/** Waits for [text] to show: values from DataStore arrive from another thread. */
fun ComposeTestRule.awaitText(text: String) =
    waitUntil(5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
