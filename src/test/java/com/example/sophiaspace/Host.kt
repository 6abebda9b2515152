/*
 * Helpers shared by the Compose tests. host starts a Robolectric activity with cleared progress, a
 * fixed home city and a narrator whose shadow TTS engine has been made ready, then sets the
 * content. spoken and lastSpoken read what that engine was asked to say. runFor and tapText drive
 * a manually held clock, awaitSticker polls the stored stickers, and rotationSensor injects
 * orientation events. The TTS helpers act on the most recently created engine, so they must run
 * after whatever creates it.
 */
package com.example.sophiaspace

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.example.sophiaspace.audio.NarrationManager
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.sky.Quat
import com.example.sophiaspace.theme.SophiaSpaceTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

// The TTS engine is the host's: this reports the last one ready.
fun readyTts() {
    // Marks US English available, then fires the init listener with SUCCESS, as a real engine
    // would once ready.
    ShadowTextToSpeech.addLanguageAvailability(Locale.US)
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
}

/**
 * Every text passed to speak on the latest engine, in call order.
 */
fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

fun lastSpoken(): String? = spoken().lastOrNull()

/** Shows [content] in the app's theme, with a ready narrator, no progress, and home set before it is read. */
fun host(content: @Composable (NarrationManager, AppSettings) -> Unit): AppSettings {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val settings = AppSettings(activity)
    // Runs before the content is set, so the screen's first reads see empty progress and the
    // "Home" city.
    runBlocking { settings.resetProgress(); settings.setHomeCity("Home", 40.8f, -74.24f) }
    val narrator = NarrationManager(activity)
    // Must follow the NarrationManager constructor, since readyTts targets the last TTS instance
    // created.
    readyTts()
    activity.setContent { SophiaSpaceTheme { content(narrator, settings) } }
    return settings
}

/** Runs the app for [millis] with the clock held, doing the main looper's posted work too. */
fun ComposeTestRule.runFor(millis: Long) = repeat((millis / 100).toInt()) {
    mainClock.advanceTimeBy(100)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps [text], scrolling a lazy list to it first if need be, as a person would. */
fun ComposeTestRule.tapText(text: String) {
    // Scrolls only when no node with the text exists yet, which is the case for unrendered items
    // of a lazy list.
    if (onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
        // The scroll animates, so the clock runs for it.
        mainClock.autoAdvance = true
        onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        // Leaves the clock manual afterwards, whatever it was before the call.
        mainClock.autoAdvance = false
    }
    // onFirst is used because the same text can appear in more than one node.
    onAllNodesWithText(text).onFirst().performClick()
}

fun ComposeTestRule.awaitSticker(settings: AppSettings, id: String) =
    waitUntil(5_000) { id in runBlocking { settings.stickers.first() } }

/** Gives the device a rotation-vector sensor; the function returned reports an orientation. */
fun rotationSensor(): (Quat) -> Unit {
    val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(SensorManager::class.java)
    val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    shadowOf(manager).addSensor(sensor)
    return { q ->
        val values = floatArrayOf(q.x.toFloat(), q.y.toFloat(), q.z.toFloat(), q.w.toFloat())
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())
    }
}
