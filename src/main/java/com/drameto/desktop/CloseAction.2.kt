/*
 * Wraps close as a no-argument callback, binding the window state, application scope and placement
 * holder so it fits wherever a () -> Unit is expected.
 */
package com.drameto.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState

internal class CloseAction(
    private val windowState: WindowState,
    private val application: ApplicationScope,
    private val lastDelegate: MutableState<WindowMemory.Placement?>,
) : () -> Unit {
    override fun invoke() {
        close(windowState, application, lastDelegate)
    }
}
