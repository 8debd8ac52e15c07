/*
 * Listens for pointer events in a gesture scope and turns each unconsumed right-button press into
 * a menu request at a converted position.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

// relays secondary (right-click) presses to [onMenu], with the press position converted
// through [origin]; consumes the change so it is handled only once
suspend fun AwaitPointerEventScope.awaitSecondaryPress(onMenu: (Offset) -> Unit, origin: WindowSpot) {
    // The loop has no exit and runs until the awaiting coroutine is cancelled.
    while (true) {
        val e = awaitPointerEvent()
        val c = e.changes.first()
        if (e.type == PointerEventType.Press && e.buttons.isSecondaryPressed && !c.isConsumed) {
            c.consume()
            onMenu(origin.of(c.position))
        }
    }
}
