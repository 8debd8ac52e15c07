/*
 * Wraps content in a focusable root box that asks for keyboard focus on first composition and
 * keeps one shared flag, own, set from the focus node's isFocused. Three handlers read that flag. A
 * pointer loop and a preview key handler ask for focus again while the flag is false, and the
 * final key handler forwards events only while it is true. Only the focus-change callback writes
 * the flag.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Root box that requests keyboard focus when first composed and tracks whether it owns focus.
 *
 * Press **Escape** while another component holds focus to return focus to the root.
 *
 * [onKey] receives key events only while the root owns focus.
 */
@Composable
internal fun KeyRoot(
    modifier: Modifier = Modifier,
    onKey: (KeyEvent) -> Boolean,
    content: @Composable BoxScope.() -> Unit,
) {
    // The same requester is attached below through focusRequester, so every requestFocus call here
    // targets this root's focusable node.
    val focus = remember { FocusRequester() }
    // Starts true so key events reach onKey before the first focus callback arrives;
    // onFocusChanged keeps it in step afterwards.
    val ownFocus = remember { mutableStateOf(true) }
    val own by ownFocus
    // Keyed on Unit, so it runs once per entry into composition; runCatching discards any
    // exception thrown by the focus request.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Box(
        modifier
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // The Final pass sees the press after children have handled it, and
                        // nothing here consumes it, so clicks still reach them.
                        val event = awaitPointerEvent(PointerEventPass.Final)
                        // A press while the root has lost focus hands focus back to the root.
                        if (event.type == PointerEventType.Press && !own) {
                            runCatching { focus.requestFocus() }
                        }
                    }
                }
            }
            .onPreviewKeyEvent { ev ->
                // While the root does not own focus, Escape returns focus to the root.
                if (!own && ev.type == KeyEventType.KeyDown && ev.key == Key.Escape) {
                    runCatching { focus.requestFocus() }
                    // Returning true consumes Escape here so it goes no further down; every other
                    // key returns false and continues normally.
                    true
                } else {
                    false
                }
            }
            .focusRequester(focus)
            .onFocusChanged { setKeyRootFocus(ownFocus, it) }
            .focusable()
            // Key events reach onKey only while the root owns focus.
            .onKeyEvent { ko -> own && onKey(ko) },
    ) { content() }
}
