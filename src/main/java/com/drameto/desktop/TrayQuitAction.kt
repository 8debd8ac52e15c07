/*
 * Callback bound to the application scope, window state and placement holder; invoking it makes
 * the same quit call as QuitAction.
 */
package com.drameto.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState

internal class TrayQuitAction(
    private val application: ApplicationScope,
    private val windowState: WindowState,
    private val lastDelegate: MutableState<WindowMemory.Placement?>,
) : () -> Unit {
    override fun invoke() {
        quit(application, windowState, lastDelegate)
    }
}
