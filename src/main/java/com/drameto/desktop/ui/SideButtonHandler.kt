/*
 * Wraps side-button navigation as a reusable pointer-input handler: each invocation opens one
 * event scope and runs the endless side-button loop inside it.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * A [PointerInputEventHandler] that routes the two mouse side buttons (back / forward)
 * to `Nav.back()` / `Nav.forward()` via [sideButtonNavigation].
 */
internal class SideButtonHandler(private val nav: Nav) : PointerInputEventHandler {
    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        awaitPointerEventScope { sideButtonNavigation(nav) }
    }
}
