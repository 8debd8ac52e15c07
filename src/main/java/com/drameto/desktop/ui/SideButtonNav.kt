/*
 * Turns mouse side-button presses into back and forward calls on Nav, looping for as long as the
 * surrounding pointer-input coroutine lives.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.isForwardPressed

/**
 * Mouse side buttons (back / forward) drive history back/forward.
 *
 * Presses are watched in the `Initial` pass so they are seen before child elements
 * handle them. The events are not consumed.
 */
suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.sideButtonNavigation(nav: Nav) {
    while (true) {
        val e = awaitPointerEvent(androidx.compose.ui.input.pointer.PointerEventPass.Initial)
        if (e.type != PointerEventType.Press) continue
        // Back is tested first, so a press reporting both buttons only goes back; any other button
        // does nothing.
        when {
            e.buttons.isBackPressed -> nav.back()
            e.buttons.isForwardPressed -> nav.forward()
        }
    }
}
