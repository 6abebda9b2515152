/*
 * Delegates the AR alignment reset to AppSettings; callers must run it in a coroutine.
 */
package com.example.sophiaspace.ui.settings

import com.example.sophiaspace.data.AppSettings

suspend fun resetArAlignment(settings: AppSettings) {
    settings.resetArAlignment()
}
