/*
 * Ties one window to AppWindow.raises, so each signal on that flow raises this window.
 */
package com.drameto.desktop

import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

internal class RaisesWatcher(
    private val windowState: WindowState,
    private val scope: FrameWindowScope,
) {
    /**
     * Never returns normally; it ends only when its coroutine is cancelled or fails.
     */
    suspend fun run(): Nothing {
        AppWindow.raises.collect(RaisesCollector(windowState, scope))
    }
}
