/*
 * Loops forever over pointer events, writing the cursor's x as a fraction of the track width into
 * hover, or null when the pointer exits.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/** Track the cursor's horizontal fraction over a seek track; null once the pointer exits. */
internal suspend fun AwaitPointerEventScope.trackSeekHover(width: MutableState<Float>, hover: MutableState<Float?>) {
    while (true) {
        val e = awaitPointerEvent()
        // Example: x 150 over width 300 gives 0.5; positions past either edge clamp to 0 or 1.
        hover.value = if (e.type == PointerEventType.Exit) null
            else e.changes.firstOrNull()?.let { (it.position.x / width.value).coerceIn(0f, 1f) }
    }
}
