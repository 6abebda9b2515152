package com.example.sophiaspace.ui.home

import androidx.navigation3.runtime.NavKey
import com.example.sophiaspace.audio.ScriptKey

/** One Home tile; a tile without a [navKey] is drawn dimmed and does nothing. */
data class Destination(
    val emoji: String,
    val label: String,
    val navKey: NavKey?,
    val scriptKey: ScriptKey,
)
