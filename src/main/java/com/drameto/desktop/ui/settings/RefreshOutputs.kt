/*
 * A private suspending CoroutineScope extension that simply calls Outputs.refresh().
 */
package com.drameto.desktop.ui.settings

import com.drameto.desktop.play.Outputs
import kotlinx.coroutines.CoroutineScope

// Refreshes the list of audio outputs.
private suspend fun CoroutineScope.refreshOutputs() {
    Outputs.refresh()
}
