/*
 * Provides a pointer-input handler that keeps one event-await scope open.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Waits for pointer events forever without acting on them.
private object PointerEventLoop : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Each call suspends until the next event; only cancellation ends the loop.
            while (true) awaitPointerEvent()
        }
    }
}
