/*
 * Checks AppSettings through its suspend setters and the first value of its flows, all inside
 * runBlocking under Robolectric. The tests cover clamping of volume and rate, home city and
 * sticker progress, and how the AR alignment is stored and reset.
 */
package com.example.sophiaspace

import androidx.test.core.app.ApplicationProvider
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.sky.Quat
import com.example.sophiaspace.sky.SkyAlignment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    /**
     * Backed by the application context's store, which keeps its values between tests.
     */
    private val settings = AppSettings(ApplicationProvider.getApplicationContext())

    @Test
    fun volumeAndRateAreClamped() = runBlocking {
        // Set above the limit, 1.5 is read back as 1; a rate of 2 is read back as 1.3.
        settings.setVoiceVolume(1.5f)
        assertEquals(1f, settings.voiceVolume.first())
        settings.setSpeechRate(2f)
        assertEquals(1.3f, settings.speechRate.first())
    }

    @Test
    fun homeCityAndProgress() = runBlocking {
        // The store outlives a test, so earlier tests' stickers are cleared first.
        settings.resetProgress()
        settings.setHomeCity("Oslo", 59.9f, 10.7f)
        assertEquals("Oslo", settings.homeCity.first())
        assertEquals(59.9f, settings.homeLatitude.first())
        assertEquals(10.7f, settings.homeLongitude.first())
        settings.addSticker("day_made")
        // Adding the same sticker twice leaves one entry, as the set compared below shows.
        settings.addSticker("day_made")
        settings.addSticker("moon_cycle")
        settings.addFoundConstellation("orion")
        assertEquals(setOf("day_made", "moon_cycle"), settings.stickers.first())
        settings.resetProgress()
        assertEquals(emptySet<String>(), settings.stickers.first())
        assertEquals(emptySet<String>(), settings.foundConstellations.first())
    }

    @Test
    fun arAlignmentIsSavedNormalizedAndResetToIdentity() = runBlocking {
        // Quat(2, 0, 0, 2) has length √8 ≈ 2.828. Dividing each part by it gives 0.7071 for w and
        // z, while the scale is kept as given.
        settings.setArAlignment(SkyAlignment.Correction(Quat(2.0, 0.0, 0.0, 2.0), 1.5))
        val saved = settings.arAlignment.first()
        assertEquals(0.7071, saved.rotation.w, 1e-4)
        assertEquals(0.7071, saved.rotation.z, 1e-4)
        assertEquals(1.5, saved.scale, 1e-6)
        settings.resetArAlignment()
        // A reset gives the identity rotation (w = 1) and a scale of 1.
        assertEquals(SkyAlignment.Correction(Quat(1.0, 0.0, 0.0, 0.0), 1.0), settings.arAlignment.first())
    }
}
