package com.example.sophiaspace

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Routes as @Serializable data objects.
 */
@Serializable
data object SensorSpike : NavKey
