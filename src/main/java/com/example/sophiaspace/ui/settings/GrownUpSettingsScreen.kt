package com.example.sophiaspace.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.sophiaspace.audio.NarrationManager
import com.example.sophiaspace.audio.ScriptKey
import com.example.sophiaspace.data.AppSettings
import com.example.sophiaspace.ui.components.ScreenHeader
import kotlinx.coroutines.launch

/** Behind the grown-up gate: voice, sound, home city for the night sky, and resets. */
@Composable
fun GrownUpSettingsScreen(
    onBack: () -> Unit,
    onOpenSensorSpike: () -> Unit,
    narrator: NarrationManager,
    settings: AppSettings,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val volume by settings.voiceVolume.collectAsState(1f)
    val rate by settings.speechRate.collectAsState(0.92f)
    val effects by settings.soundEffectsOn.collectAsState(true)
    val city by settings.homeCity.collectAsState(AppSettings.DEFAULT_CITY)
    val lat by settings.homeLatitude.collectAsState(AppSettings.DEFAULT_LAT)
    val lon by settings.homeLongitude.collectAsState(AppSettings.DEFAULT_LON)
    // The fields start from the stored values and follow them until the grown-up edits.
    var name by remember(city) { mutableStateOf(city) }
    var latText by remember(lat) { mutableStateOf(lat.toString()) }
    var lonText by remember(lon) { mutableStateOf(lon.toString()) }
    var message by remember { mutableStateOf("") }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ScreenHeader("Grown-up settings", onBack)
        Text("Voice volume")
        Slider(volume, { scope.launch { updateVoiceVolume(settings, it) } }, valueRange = 0f..1f)
        Text("Speech speed")
        Slider(rate, { scope.launch { updateSpeechRate(settings, it) } }, valueRange = 0.6f..1.3f)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Sound effects", Modifier.weight(1f))
            Switch(effects, { scope.launch { updateSoundEffects(settings, it) } })
        }
        Text("Home city", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("City") })
        OutlinedTextField(latText, { latText = it }, Modifier.fillMaxWidth(), label = { Text("Latitude") })
        OutlinedTextField(lonText, { lonText = it }, Modifier.fillMaxWidth(), label = { Text("Longitude") })
        Button({
            val la = latText.trim().toFloatOrNull()
            val lo = lonText.trim().toFloatOrNull()
            // Only text that is not a number is refused; the numbers themselves go through as typed.
            message = if (la == null || lo == null) "Latitude and longitude must be numbers." else "Saved."
            if (la != null && lo != null) scope.launch { updateHomeCity(settings, name, la, lo) }
        }) { Text("Save city") }
        if (message.isNotEmpty()) Text(message, color = MaterialTheme.colorScheme.secondary)
        Button({ scope.launch { resetProgress(settings) } }) { Text("Reset progress") }
        Button({ scope.launch { resetArAlignment(settings) } }) { Text("Reset AR alignment") }
        // Lets the grown-up hear the volume and speed just chosen.
        Button({ narrator.speak(ScriptKey.HOME_WELCOME) }) { Text("Hear the voice") }
        Button(onOpenSensorSpike) { Text("Sensor test") }
    }
}
