/*
 * Waits in the Initial pass, so it sees each event before descendant handlers do, and leaves the
 * last seen x in the caller's ref.
 */
package com.drameto.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

// Tracks the x position of the [down] pointer while it stays pressed; returns false
// once it is lifted or no longer reported.
internal suspend fun AwaitPointerEventScope.engaged(
    lastX: Ref.FloatRef,
    down: PointerInputChange,
): Boolean {
    // Never returns true; the loop exits only through a false return.
    while (true) {
        val e = awaitPointerEvent(PointerEventPass.Initial)
        val c = e.changes.firstOrNull { it.id == down.id } ?: return false
        if (!c.pressed) return false
        lastX.element = c.position.x
    }
}
