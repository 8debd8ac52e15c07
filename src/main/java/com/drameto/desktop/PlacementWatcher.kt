/*
 * Turns changes to the window's placement, size, position and minimized flag into a flow and hands
 * it to a PlacementCollector for saving.
 */
package com.drameto.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState

internal class PlacementWatcher(
    private val windowState: WindowState,
    private val lastDelegate: MutableState<WindowMemory.Placement?>,
) {
    suspend fun run() {
        val state = windowState
        // The list makes one emission when any of the four changes, and snapshotFlow skips a list
        // equal to the previous one.
        snapshotFlow { listOf(state.placement, state.size, state.position, state.isMinimized) }
            .collect(PlacementCollector(windowState, lastDelegate))
    }
}
