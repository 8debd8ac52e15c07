/*
 * Suspends on pointer events forever and fires a share callback for each secondary-button press;
 * it ends only when the pointer-input coroutine running it is cancelled.
 */
package com.drameto.desktop

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Lets the user right-click a lyric line to share it.
 *
 * Watches the raw pointer stream and calls [onShare] whenever a Press arrives with the
 * secondary button down. Events are passed through unchanged (nothing is consumed), so other
 * handlers on the row still see them.
 */
internal suspend fun AwaitPointerEventScope.awaitSecondaryPressShare(onShare: () -> Unit) {
    while (true) {
        val event = awaitPointerEvent()
        // Only Press events count, so a held button fires once.
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            onShare()
        }
    }
}
