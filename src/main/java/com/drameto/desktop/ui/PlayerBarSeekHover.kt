/*
 * Pointer-input helper that turns the pointer's x position into a 0..1 fraction of the bar width,
 * for hover previews.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/** Keeps [hovering] at the hovered fraction (0..1) of the bar; null when the pointer leaves or has no change. */
internal suspend fun AwaitPointerEventScope.trackSeekHover(
    width: MutableFloatState,
    hovering: MutableState<Float?>,
) {
    // The loop never exits on its own and runs until the enclosing pointer-input coroutine is
    // cancelled.
    while (true) {
        val e = awaitPointerEvent()
        if (e.type == PointerEventType.Exit) {
            hovering.value = null
            continue
        }
        val p = e.changes.firstOrNull()?.position
        // For example, x=150 on width 300 gives 0.5, and an x past the edge clamps to 1.
        hovering.value = p?.let { (it.x / width.floatValue).coerceIn(0f, 1f) }
    }
}
