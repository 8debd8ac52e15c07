/*
 * Holds app-wide full-screen visibility and the selected tab as read-only StateFlows that
 * observers collect and only the setters change.
 */
package com.drameto.desktop.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** App-wide full-screen overlay state and its selected tab. */
object FullScreen {
    enum class Tab { LYRICS, UP_NEXT }

    private val _open = MutableStateFlow(false)
    val open: StateFlow<Boolean> = _open.asStateFlow()

    /**
     * The tab starts as LYRICS and is kept across show and close, since neither resets it.
     */
    private val _tab = MutableStateFlow(Tab.LYRICS)
    val tab: StateFlow<Tab> = _tab.asStateFlow()

    fun setTab(t: Tab) { _tab.value = t }
    fun show() { _open.value = true }
    fun close() { _open.value = false }
}
