/*
 * Moves focus to a requester on each pointer press while a shared flag says focus is not already
 * held. Presses are seen in the initial pass and are not consumed, so other handlers still get
 * them.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Watches every pointer press in the [PointerEventPass.Initial] pass and, while [owned]
 * is false, asks [focus] to take focus. Failures of the focus request are ignored.
 * The event itself is not consumed.
 */
internal suspend fun AwaitPointerEventScope.focusOnPress(
    owned: MutableState<Boolean>,
    focus: FocusRequester,
) {
    while (true) {
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type != PointerEventType.Press) continue
        if (owned.value) continue
        // A request that throws is swallowed, so the loop keeps watching later presses.
        runCatching { focus.requestFocus() }
    }
}
