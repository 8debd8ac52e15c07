/*
 * Keeps at most one toast in a state flow; show replaces whatever is posted and dismiss clears it.
 */
package com.drameto.desktop.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Single-slot toast service; call [show] to post a message with an optional undo action. */
object Toasts {
    data class Toast(val text: String, val undo: (() -> Unit)?, val id: Long)

    /**
     * Incremented on every show so each toast gets a distinct id, even when text and undo repeat.
     */
    private var seq = 0L
    private val _shown = MutableStateFlow<Toast?>(null)
    val shown = _shown.asStateFlow()

    fun show(text: String, undo: (() -> Unit)? = null) {
        _shown.value = Toast(text, undo, seq++)
    }

    fun dismiss() { _shown.value = null }
}
