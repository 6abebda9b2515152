/*
 * Keeps user settings and progress in one Preferences DataStore across launches. Each public Flow
 * maps every store snapshot to a single value, using a default when its key is absent. Each
 * suspend setter writes its keys inside one edit call. Volume and speech rate are clamped before
 * they are saved. The AR alignment is split into five float keys on write and rebuilt into a
 * normalized Correction on read.
 */
package com.example.sophiaspace.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.example.sophiaspace.sky.Quat
import com.example.sophiaspace.sky.SkyAlignment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Settings and progress kept between launches: voice/volume settings, home location,
 * the constellations found, stickers collected and the AR alignment.
 */
class AppSettings(context: Context) {

    /**
     * Every flow below derives from store.data, so each one re-emits after any edit, even an edit
     * to an unrelated key.
     */
    private val store = context.applicationContext.dataStore

    /**
     * Defaults to full volume (1.0). setVoiceVolume keeps stored values within 0..1.
     */
    val voiceVolume: Flow<Float> = store.data.map { it[VOICE_VOLUME] ?: 1.0f }
    /** Guide speech speed; defaults to 0.92. */
    val speechRate: Flow<Float> = store.data.map { it[SPEECH_RATE] ?: 0.92f }
    /** Whether sound effects play. Default on. */
    val soundEffectsOn: Flow<Boolean> = store.data.map { it[SOUND_EFFECTS] ?: true }
    /** Home location. */
    val homeLatitude: Flow<Float> = store.data.map { it[HOME_LAT] ?: DEFAULT_LAT }
    val homeLongitude: Flow<Float> = store.data.map { it[HOME_LON] ?: DEFAULT_LON }
    val homeCity: Flow<String> = store.data.map { it[HOME_CITY] ?: DEFAULT_CITY }
    val stickers: Flow<Set<String>> = store.data.map { it[STICKERS] ?: emptySet() }
    /**
     * Empty until addFoundConstellation runs, and empty again after resetProgress removes the key.
     */
    val foundConstellations: Flow<Set<String>> =
        store.data.map { it[FOUND_CONSTELLATIONS] ?: emptySet() }

    /**
     * The saved AR alignment (see [SkyAlignment]). Quaternion rotation stored as four floats;
     * missing values give the identity rotation with scale 1.
     */
    val arAlignment: Flow<SkyAlignment.Correction> = store.data.map { p ->
        SkyAlignment.Correction(
            rotation = Quat(
                (p[AR_QW] ?: 1f).toDouble(),
                (p[AR_QX] ?: 0f).toDouble(),
                (p[AR_QY] ?: 0f).toDouble(),
                (p[AR_QZ] ?: 0f).toDouble(),
            ).normalized(),
            scale = (p[AR_SCALE] ?: 1f).toDouble(),
        )
    }

    /**
     * Out-of-range input is clamped, not rejected: 1.5 is stored as 1.0 and -0.2 as 0.0.
     */
    suspend fun setVoiceVolume(value: Float) = store.edit {
        it[VOICE_VOLUME] = value.coerceIn(0f, 1f)
    }

    /**
     * Clamped to 0.6..1.3, so 2.0 is saved as 1.3 and 0.5 as 0.6. The 0.92 default lies inside
     * this range.
     */
    suspend fun setSpeechRate(value: Float) = store.edit {
        it[SPEECH_RATE] = value.coerceIn(0.6f, 1.3f)
    }

    suspend fun setSoundEffectsOn(value: Boolean) = store.edit { it[SOUND_EFFECTS] = value }

    /**
     * All three keys change in one edit, so readers never see a new city name paired with the
     * previous coordinates.
     */
    suspend fun setHomeCity(name: String, lat: Float, lon: Float) = store.edit {
        it[HOME_CITY] = name
        it[HOME_LAT] = lat
        it[HOME_LON] = lon
    }

    /**
     * The read-modify-write happens inside edit, so concurrent edits cannot drop an id. Adding an
     * id that is already present leaves the set unchanged.
     */
    suspend fun addSticker(id: String) = store.edit {
        it[STICKERS] = (it[STICKERS] ?: emptySet()) + id
    }

    suspend fun addFoundConstellation(id: String) = store.edit {
        it[FOUND_CONSTELLATIONS] = (it[FOUND_CONSTELLATIONS] ?: emptySet()) + id
    }

    /** Forgets all earned progress (stickers + found constellations). */
    suspend fun resetProgress() = store.edit { prefs ->
        prefs.remove(STICKERS)
        // Only these two keys are removed. Voice, home and AR settings stay as they are.
        prefs.remove(FOUND_CONSTELLATIONS)
    }

    /**
     * Persist an AR alignment (see [SkyAlignment]). The quaternion is normalized before storing.
     */
    suspend fun setArAlignment(c: SkyAlignment.Correction) = store.edit { p ->
        val r = c.rotation.normalized()
        // Components are narrowed to Float for storage. arAlignment normalizes again on read,
        // which absorbs the small rounding drift.
        p[AR_QW] = r.w.toFloat()
        p[AR_QX] = r.x.toFloat()
        p[AR_QY] = r.y.toFloat()
        p[AR_QZ] = r.z.toFloat()
        p[AR_SCALE] = c.scale.toFloat()
    }

    /** Forget the saved AR alignment; the defaults apply again. */
    suspend fun resetArAlignment() = store.edit { p ->
        p.remove(AR_QW)
        // With all five keys gone, arAlignment falls back to quaternion (1, 0, 0, 0) and scale 1.
        p.remove(AR_QX)
        p.remove(AR_QY)
        p.remove(AR_QZ)
        p.remove(AR_SCALE)
    }

    /**
     * The key name strings are the stored identifiers. Renaming one makes any previously saved
     * value unreachable.
     */
    companion object {
        private val VOICE_VOLUME = floatPreferencesKey("voice_volume")
        private val SPEECH_RATE = floatPreferencesKey("speech_rate")
        private val SOUND_EFFECTS = booleanPreferencesKey("sound_effects")
        private val STICKERS = stringSetPreferencesKey("stickers")
        private val HOME_LAT = floatPreferencesKey("home_lat")
        private val HOME_LON = floatPreferencesKey("home_lon")
        private val HOME_CITY = stringPreferencesKey("home_city")
        private val FOUND_CONSTELLATIONS = stringSetPreferencesKey("found_constellations")
        private val AR_QW = floatPreferencesKey("ar_align_qw")
        private val AR_QX = floatPreferencesKey("ar_align_qx")
        private val AR_QY = floatPreferencesKey("ar_align_qy")
        private val AR_QZ = floatPreferencesKey("ar_align_qz")
        private val AR_SCALE = floatPreferencesKey("ar_align_scale")

        // Default home location.
        const val DEFAULT_LAT = 40.8f
        /**
         * These values are used until setHomeCity stores a location.
         */
        const val DEFAULT_LON = -74.24f
        const val DEFAULT_CITY = "West Orange"

        // Sticker IDs.
        const val STICKER_MOON_CYCLE = "moon_cycle"
        /**
         * Stickers are matched as plain strings in the saved set. Changing a value here leaves
         * older saved entries unmatched.
         */
        const val STICKER_DAY_MADE = "day_made"
        const val STICKER_ORBIT_MADE = "orbit_made"
        const val STICKER_YEAR_WATCHED = "year_watched"
        const val STICKER_SUN_FAMILY_FIXED = "sun_family_fixed"
        const val STICKER_MOON_FIXED = "moon_fixed"
        const val STICKER_MARS_CAUGHT = "mars_caught"
    }
}
