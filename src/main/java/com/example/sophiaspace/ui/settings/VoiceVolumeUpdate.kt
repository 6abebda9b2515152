/*
 * Forwards the voice volume unchanged to AppSettings.setVoiceVolume; no range clamping happens
 * here.
 */
package com.example.sophiaspace.ui.settings

import com.example.sophiaspace.data.AppSettings

suspend fun updateVoiceVolume(settings: AppSettings, volume: Float) {
    settings.setVoiceVolume(volume)
}
