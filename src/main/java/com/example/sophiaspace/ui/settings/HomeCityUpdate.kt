/*
 * Passes the city name and coordinates unchanged to AppSettings.setHomeCity, with no validation
 * here.
 */
package com.example.sophiaspace.ui.settings

import com.example.sophiaspace.data.AppSettings

suspend fun updateHomeCity(settings: AppSettings, name: String, lat: Float, lon: Float) {
    settings.setHomeCity(name, lat, lon)
}
