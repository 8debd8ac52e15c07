/*
 * Pointer-input helper that maps a primary-button drag to a 0..1 fraction of the bar and seeks
 * once the button is released.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.isPrimaryPressed

/** Drags the seek position with the primary button and seeks on release; [dragging] is cleared afterwards. */
internal suspend fun AwaitPointerEventScope.trackSeekDrag(
    length: State<Long>,
    width: MutableFloatState,
    dragging: MutableState<Float?>,
    seekNow: State<(Long) -> Unit>,
) {
    val down = awaitFirstDown()
    // Other buttons or an empty track return without consuming, so other handlers still receive
    // the down.
    if (
        !currentEvent.buttons.isPrimaryPressed ||
        length.value <= 0L
    ) {
        return
    }
    down.consume()
    var at = (down.position.x / width.floatValue).coerceIn(0f, 1f)
    dragging.value = at
    try {
        while (true) {
            val event = awaitPointerEvent()
            // If the original pointer is missing from the event, tracking ends without seeking.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            at = (change.position.x / width.floatValue).coerceIn(0f, 1f)
            dragging.value = at
            change.consume()
            if (!change.pressed) {
                // For example, at=0.25 with a length of 200000 seeks to 50000. The length is
                // checked again because it can change mid-drag.
                if (length.value > 0L) seekNow.value((at * length.value).toLong())
                break
            }
        }
    } finally {
        // Also runs on cancellation, so the bar always leaves drag mode.
        dragging.value = null
    }
}
