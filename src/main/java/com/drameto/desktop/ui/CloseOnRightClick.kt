/*
 * Turns a secondary-button press anywhere in the pointer scope into a close request.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Close a popup when it's right-clicked, like a native menu. The press is consumed
 * so it never reaches what lies beneath.
 */
internal suspend fun AwaitPointerEventScope.closeOnRightClick(onClose: () -> Unit) {
    // The loop never returns on its own and ends only when the surrounding pointer coroutine is
    // cancelled.
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            // Every change in the event is consumed before onClose runs.
            event.changes.forEach { it.consume() }
            onClose()
        }
    }
}
