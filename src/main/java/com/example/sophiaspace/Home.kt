/*
 * Marks the Home screen as a navigation key that carries no arguments and can be serialized.
 */
package com.example.sophiaspace

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object Home : NavKey
