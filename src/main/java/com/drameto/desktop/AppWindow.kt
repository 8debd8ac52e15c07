/*
 * Holds window visibility as a state flow and signals each show as a one-shot raise event for
 * observers.
 */
package com.drameto.desktop

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Shared window state: visibility, raise requests and the quit action. */
object AppWindow {
    private val _visible = MutableStateFlow(true)
    val visible: StateFlow<Boolean> = _visible.asStateFlow()

    internal var quit: () -> Unit = {}

    /**
     * One spare slot holds a raise for a busy collector; tryEmit drops any further one.
     */
    private val _raises = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** One beat per Show. */
    val raises: SharedFlow<Unit> = _raises

    fun show() {
        _visible.value = true
        _raises.tryEmit(Unit)
    }

    fun hide() { _visible.value = false }
}
