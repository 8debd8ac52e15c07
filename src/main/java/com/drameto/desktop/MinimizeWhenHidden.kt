/*
 * Marks the window minimized in its Compose state once AWT first reports it showing.
 */
package com.drameto.desktop

import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.delay

internal class MinimizeWhenHidden(
    private val scope: FrameWindowScope,
    private val windowState: WindowState,
) {
    suspend fun run() {
        // Polls every 20 ms; if the window never shows, this loops until the coroutine is
        // cancelled.
        while (!scope.window.isShowing) delay(20)
        windowState.isMinimized = true
    }
}
