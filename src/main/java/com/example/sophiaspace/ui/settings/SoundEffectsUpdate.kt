/*
 * Passes the sound-effects flag straight to AppSettings.setSoundEffectsOn, without any checks.
 */
package com.example.sophiaspace.ui.settings

import com.example.sophiaspace.data.AppSettings

suspend fun updateSoundEffects(settings: AppSettings, on: Boolean) {
    settings.setSoundEffectsOn(on)
}
