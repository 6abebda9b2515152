/*
 * Delegates the progress reset to AppSettings; callers must run it in a coroutine.
 */
package com.example.sophiaspace.ui.settings

import com.example.sophiaspace.data.AppSettings

suspend fun resetProgress(settings: AppSettings) {
    settings.resetProgress()
}
