/*
 * Callback bound to the window state, application scope and placement holder; invoking it makes
 * the same close call as CloseAction.
 */
package com.drameto.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState

internal class TrayCloseAction(
    private val windowState: WindowState,
    private val application: ApplicationScope,
    private val lastDelegate: MutableState<WindowMemory.Placement?>,
) : () -> Unit {
    override fun invoke() {
        close(windowState, application, lastDelegate)
    }
}
