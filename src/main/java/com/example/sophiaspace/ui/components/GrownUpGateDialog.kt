/*
 * Asks for the product of two random numbers and calls onConfirmed only for the right answer. The
 * factors and the typed text live in remembered state, so recomposition keeps the same question.
 */
package com.example.sophiaspace.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import kotlin.random.Random

/**
 * Keeps grown-up screens from small fingers: a multiplication a young child can't answer yet.
 * Only the right product calls [onConfirmed]; anything else shows a short message and stays open.
 */
@Composable
fun GrownUpGateDialog(onDismiss: () -> Unit, onConfirmed: () -> Unit) {
    // Both factors come from 3 to 9, since the upper bound is exclusive, so products run from 9 to
    // 81.
    val a = remember { Random.nextInt(3, 10) }
    val b = remember { Random.nextInt(3, 10) }
    var answer by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // OK passes only when the trimmed text parses to a × b. With 7 × 8, " 56 " passes, while empty
    // or non-numeric text parses to null and sets wrong. Cancel and a tap outside go straight to
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("For grown-ups") },
        text = {
            Column {
                Text("What is $a × $b?")
                // Each edit clears wrong, so the error stays hidden until the next OK.
                OutlinedTextField(
                    value = answer,
                    onValueChange = { answer = it; wrong = false },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                if (wrong) Text("Not quite. Try again!", color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = { if (answer.trim().toIntOrNull() == a * b) onConfirmed() else wrong = true }) {
                Text("OK")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
