/*
 * Watches pointer events on a play row and opens the song menu for that song whenever a
 * secondary-button press arrives.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import com.drameto.data.model.Song

private suspend fun AwaitPointerEventScope.playRowSecondaryPress(song: Song, origin: WindowSpot) {
    // Loops for as long as the pointer-input coroutine runs, so every right-click opens a menu.
    while (true) {
        val e = awaitPointerEvent()
        if (e.type == PointerEventType.Press && e.buttons.isSecondaryPressed)
            // The first change's position, mapped through origin, anchors the menu.
            SongMenus.show(listOf(song), origin.of(e.changes.first().position))
    }
}
