/*
 * Shows live text readings from the rotation-vector, magnetic-field and accelerometer sensors. A
 * single listener is registered for every listed sensor inside a DisposableEffect. It writes one
 * formatted string per sensor type into a snapshot state map. The Column reads that map, so each
 * new event recomposes only the text that changed. Sensors the device lacks get "not available"
 * written once at start. All listening stops when the composable leaves the composition.
 */
package com.example.sophiaspace.ui.spike

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.sophiaspace.ui.components.ScreenHeader
import kotlin.math.sqrt

/**
 * Pairs of sensor type and label; the list order is both the registration order and the on-screen
 * order.
 */
private val SENSORS = listOf(
    Sensor.TYPE_ROTATION_VECTOR to "Rotation",
    Sensor.TYPE_MAGNETIC_FIELD to "Magnetic field",
    Sensor.TYPE_ACCELEROMETER to "Accelerometer",
)

/** Live readings of the sensors the night sky relies on, to check a device before using it. */
@Composable
fun SensorSpikeScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val manager = LocalContext.current.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    // A snapshot state map, so writes from the sensor callback trigger recomposition; remember
    // keeps it across recompositions.
    val readings = remember { mutableStateMapOf<Int, String>() }

    // Listening only while the screen shows, so the sensors don't drain the battery elsewhere.
    DisposableEffect(manager) {
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                val v = e.values
                // Keyed by the event's sensor type, which matches the type in SENSORS, so the Text
                // lookup below finds it.
                readings[e.sensor.type] = when (e.sensor.type) {
                    Sensor.TYPE_ROTATION_VECTOR -> {
                        val m = FloatArray(9)
                        val o = FloatArray(3)
                        // The rotation vector becomes a 3x3 matrix, then getOrientation fills
                        // azimuth, pitch and roll in radians. For example, 1.5708 rad is shown as
                        // 90°.
                        SensorManager.getRotationMatrixFromVector(m, v)
                        SensorManager.getOrientation(m, o)
                        val (az, pitch, roll) = o.map { Math.toDegrees(it.toDouble()) }
                        "azimuth %.0f°, pitch %.0f°, roll %.0f°".format(az, pitch, roll)
                    }
                    // Shows the length of the field vector. For example, (30, 0, 40) µT is shown
                    // as 50.0 µT.
                    Sensor.TYPE_MAGNETIC_FIELD ->
                        "%.1f µT, accuracy %d".format(sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]), e.accuracy)
                    else -> "x %.1f, y %.1f, z %.1f m/s²".format(v[0], v[1], v[2])
                }
            }

            // Accuracy changes are ignored here; the magnetic line reads accuracy from each event
            // instead.
            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
        }
        SENSORS.forEach { (type, _) ->
            val sensor = manager.getDefaultSensor(type)
            if (sensor == null) {
                readings[type] = "not available"
            } else {
                // The same listener is registered for each sensor, so the one unregister call in
                // onDispose detaches it from all of them.
                manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
            }
        }
        onDispose { manager.unregisterListener(listener) }
    }

    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenHeader("Sensor test", onBack)
        SENSORS.forEach { (type, label) ->
            Text(label, style = MaterialTheme.typography.titleMedium)
            // Shows a placeholder until the first event or the "not available" entry lands for
            // that type.
            Text(readings[type] ?: "waiting…")
        }
    }
}
