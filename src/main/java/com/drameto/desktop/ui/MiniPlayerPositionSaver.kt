/*
 * Collects mini player window positions and stores each absolute one in DesktopPrefs.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.window.WindowPosition
import com.drameto.desktop.DesktopPrefs
import kotlinx.coroutines.flow.FlowCollector

/** Save the mini player position on each move, to restore it next time. */
object MiniPlayerPositionSaver : FlowCollector<WindowPosition> {
    override suspend fun emit(value: WindowPosition) {
        if (value is WindowPosition.Absolute) {
            // Dp values are truncated to Int, so a position of 120.7 by 80.2 is saved as 120 to
            // 80.
            DesktopPrefs.setMiniPlayerAt(value.x.value.toInt() to value.y.value.toInt())
        }
    }
}
