/*
 * Watches pointer events for secondary presses. The loop never exits on its own, so it runs until
 * the surrounding pointer input is cancelled.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

// Calls `onMenu` on every secondary (right) press, with the press position
// mapped through `origin`.
private suspend fun AwaitPointerEventScope.awaitSecondaryPress(onMenu: (Offset) -> Unit, origin: WindowSpot) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type != PointerEventType.Press || !event.buttons.isSecondaryPressed) continue
        // Only the first pointer change's position is used.
        onMenu(origin.of(event.changes.first().position))
    }
}
