package com.example.sophiaspace

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.example.sophiaspace.audio.NarrationManager
import com.example.sophiaspace.audio.SoundSynth
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.theme.SophiaSpaceTheme
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Owns the shared [AppSettings] store and [NarrationManager] and hands them to the composable
 * navigation.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate, which always runs before onPause and onDestroy read it without a
     * check.
     */
    lateinit var narrator: NarrationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val settings = AppSettings(this)
        narrator = NarrationManager(this)
        SoundSynth.init(this)

        // Keep narration parameters and the synthesized-sound volume in sync with the settings /
        // speech state while the Activity is started.
        lifecycleScope.launch {
            // These collectors are cancelled when the Activity drops below STARTED and relaunched
            // when it returns, so each start collects the settings afresh.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { settings.voiceVolume.collectLatest { narrator.volume = it } }
                launch { settings.speechRate.collectLatest { narrator.rate = it } }
                launch {
                    // Sound effects are silent when the toggle is off and turned down while
                    // narration is speaking.
                    settings.soundEffectsOn.combine(narrator.isSpeaking) { on, speaking ->
                        when {
                            // Checked first, so with the toggle off, sound effects stay at zero
                            // even while narration is speaking.
                            !on -> 0f
                            speaking -> 0.35f
                            else -> 1f
                        }
                    }.collectLatest { SoundSynth.setVolumeScale(it) }
                }
            }
        }

        enableEdgeToEdge()
        setContent {
            SophiaSpaceTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    MainNavigation(settings, narrator)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Don't keep talking once the user leaves the app.
        narrator.stop()
    }

    override fun onDestroy() {
        // This runs on every destroy, including recreation. The next onCreate builds a new
        // NarrationManager rather than reusing this one.
        narrator.shutdown()
        super.onDestroy()
    }
}
