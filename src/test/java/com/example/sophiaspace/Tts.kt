package com.example.sophiaspace

import android.speech.tts.TextToSpeech
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

// The TTS engine is the host's: this plays its part, reporting the last engine made ready.
fun readyTts() {
    ShadowTextToSpeech.addLanguageAvailability(Locale.US)
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
}

fun lastSpoken(): String? = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
