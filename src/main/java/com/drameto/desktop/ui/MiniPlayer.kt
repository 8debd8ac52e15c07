/*
 * Holds the mini player's open flag as a read-only StateFlow, starting false; show and close are
 * its only writers.
 */
package com.drameto.desktop.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Own state of the “always on top” mini player: whether it is open.
 */
object MiniPlayer {
    private val _open = MutableStateFlow(false)
    val open = _open.asStateFlow()
    fun show() { _open.value = true }
    fun close() { _open.value = false }
}
