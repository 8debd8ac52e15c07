/*
 * Wraps quit as a no-argument callback, binding the application scope, window state and placement
 * holder so it fits wherever a () -> Unit is expected.
 */
package com.drameto.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState

internal class QuitAction(
    private val application: ApplicationScope,
    private val windowState: WindowState,
    private val lastDelegate: MutableState<WindowMemory.Placement?>,
) : () -> Unit {
    override fun invoke() {
        quit(application, windowState, lastDelegate)
    }
}
