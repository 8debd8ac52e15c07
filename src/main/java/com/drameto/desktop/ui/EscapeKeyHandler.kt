/*
 * Closes full screen when Escape is pressed, returning true to mark the key event consumed.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

object EscapeKeyHandler : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown matches, so one Escape stroke closes once, not again on release.
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            FullScreen.close()
            return true
        }
        return false
    }
}
