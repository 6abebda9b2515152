/*
 * Checks how NarrationManager handles lines it is asked to speak before its speech engine is
 * ready, reading back what was really spoken from Robolectric's shadow TextToSpeech. Each test
 * asks for ScriptKey lines, calls readyTts, then compares the shadow's spoken list, in order, with
 * the expected lines.
 */
package com.example.sophiaspace

import androidx.test.core.app.ApplicationProvider
import com.example.sophiaspace.audio.NarrationManager
import com.example.sophiaspace.audio.NarrationManager.Priority
import com.example.sophiaspace.audio.ScriptKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class NarrationManagerTest {
    /**
     * JUnit builds a new instance of the class for each test method, so every test gets a fresh
     * narrator and no held lines carry over.
     */
    private val narrator = NarrationManager(ApplicationProvider.getApplicationContext())

    @Test
    fun linesAskedBeforeTheEngineIsReadyAreSpokenOnSuccess() {
        // No priority is given here, the same form the second test uses to drop held lines;
        // nothing is held yet, so this line only starts the list.
        narrator.speak(ScriptKey.HOME_MOON)
        narrator.speak(ScriptKey.HOME_SKY, Priority.ENQUEUE)
        // A null here shows that both lines were held rather than spoken.
        assertNull(lastSpoken())
        readyTts()
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        assertEquals(listOf(ScriptKey.HOME_MOON.line, ScriptKey.HOME_SKY.line), spoken)
    }

    @Test
    fun anInterruptDropsTheQueuedLines() {
        narrator.speak(ScriptKey.HOME_MOON, Priority.ENQUEUE)
        narrator.speak(ScriptKey.HOME_SKY, Priority.ENQUEUE)
        // No priority is given, and the expected list shows that this call discards the two
        // ENQUEUE lines held before it.
        narrator.speak(ScriptKey.HOME_ROCKET)
        readyTts()
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        assertEquals(listOf(ScriptKey.HOME_ROCKET.line), spoken)
    }
}
