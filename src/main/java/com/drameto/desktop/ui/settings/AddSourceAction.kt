/*
 * Drives the settings form's add-source step, writing the result into the caller's state holders.
 */
package com.drameto.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.drameto.desktop.Addons

// Adds the typed source; on success clears the field and closes the form, otherwise shows why.
suspend fun addSource(address: MutableState<String>, adding: MutableState<Boolean>, problem: MutableState<String?>, busy: MutableState<Boolean>) {
    runCatching { Addons.add(address.value) }.onSuccess {
        address.value = ""
        adding.value = false
        // Lossless is switched on only after a successful add.
        Addons.setLossless(true)
    }.onFailure { problem.value = it.message ?: "Couldn't add it" }
    // Cleared after either outcome, so the form stops being busy.
    busy.value = false
}
