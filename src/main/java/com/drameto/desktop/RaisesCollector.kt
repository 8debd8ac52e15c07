/*
 * Brings this window forward on each raise signal: it clears the minimized flag in the Compose
 * state and the AWT frame, then brings the frame to the front and asks for focus.
 */
package com.drameto.desktop

import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import java.awt.Frame
import kotlinx.coroutines.flow.FlowCollector

internal class RaisesCollector(
    private val windowState: WindowState,
    private val scope: FrameWindowScope,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // unminimize in this window's own state
        windowState.isMinimized = false
        // Clearing only the ICONIFIED bit restores the frame and keeps its other extended-state
        // bits, such as maximization.
        scope.window.extendedState =
            scope.window.extendedState and Frame.ICONIFIED.inv()
        scope.window.toFront()
        scope.window.requestFocus()
    }
}
