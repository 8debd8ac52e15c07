/*
 * Debounces placement changes: each emitted snapshot is held for 400 ms, then the window state and
 * last remembered placement go to mainRemember.
 */
package com.drameto.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class PlacementCollector(
    private val windowState: WindowState,
    private val lastDelegate: MutableState<WindowMemory.Placement?>,
) : FlowCollector<List<Any>> {
    override suspend fun emit(value: List<Any>) {
        delay(400)
        mainRemember(windowState, lastDelegate)
    }
}
