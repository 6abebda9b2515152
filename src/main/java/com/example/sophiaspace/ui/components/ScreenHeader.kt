/*
 * Lays out a Back button and a gold title side by side in a full-width row, centred vertically.
 */
package com.example.sophiaspace.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sophiaspace.theme.StarGold

/** Every screen's top row: the way back to where it came from, and its title. */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The button only calls onBack; where that leads is up to the caller.
        TextButton(onClick = onBack) { Text("⬅ Back", fontSize = 18.sp) }
        Text(title, style = MaterialTheme.typography.titleLarge, color = StarGold)
    }
}
