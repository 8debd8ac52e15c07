/*
 * Displays the toast currently held by Toasts as a dark rounded bar, adding an Undo button when
 * the toast carries an undo action. A timer keyed to the toast's id dismisses it, and pressing
 * Undo runs the action and then dismisses.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import androidx.compose.runtime.LaunchedEffect

/** Toast host with optional Undo. Auto-dismiss after 3s (6s when undoable). */
@Composable
fun ToastHost(modifier: Modifier = Modifier) {
    val shown by Toasts.shown.collectAsState()
    // When no toast is posted nothing is composed, and no timer starts.
    val t = shown ?: return

    // Keying on id restarts the wait for every new toast, even one with the same text.
    LaunchedEffect(t.id) {
        delay(if (t.undo != null) 6000 else 3000)
        // The id check keeps a stale timer from clearing a newer toast, e.g. one posted 2s into an
        // older toast's 3s wait.
        if (Toasts.shown.value?.id == t.id) Toasts.dismiss()
    }

    Box(modifier) {
        Row(
            Modifier
                .height(44.dp)
                .background(K.ink, RoundedCornerShape(8.dp))
                .padding(start = 18.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(t.text, color = K.panel, fontWeight = FontWeight.SemiBold)
            val undo = t.undo
            if (undo != null) {
                TextButton(onClick = { undo(); Toasts.dismiss() }) {
                    Text("Undo", color = Color(0xFF8FD2C2), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
