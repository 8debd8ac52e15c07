/*
 * Shows a prompt while the player holds a pending ask: confirming runs its play action, Skip runs
 * its skip action, and dismissing calls notNow.
 */
package com.drameto.desktop.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

import com.drameto.desktop.Player

@Composable
fun RefusedSongDialog() {
    // A null ask returns early, so nothing is drawn until the player publishes one.
    val ask = Player.asking.collectAsState().value ?: return
    KlangDialog(
        onDismiss = { Player.notNow() },
        confirm = { Button(ask.play) { Text("Play from ${ask.source}") } },
        dismiss = { TextButton(ask.skip) { Text("Skip") } },
        title = { Text("YouTube won't play ${ask.title}") },
        body = { Text("${ask.source} has it, but it's turned off in your audio sources. Play it from ${ask.source} this time?") },
    )
}
