/*
 * Forwards the speech rate unchanged to AppSettings.setSpeechRate; no range clamping happens here.
 */
package com.example.sophiaspace.ui.settings

import com.example.sophiaspace.data.AppSettings

suspend fun updateSpeechRate(settings: AppSettings, rate: Float) {
    settings.setSpeechRate(rate)
}
