/*
 * Turns key events into a search trigger: releasing Enter runs the model's search on the text
 * currently held in the typed state.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class RadioEnterKeyHandler(
    private val model: RadioModel,
    private val typedDelegate: MutableState<String>,
) : (KeyEvent) -> Boolean by { e ->
    if (e.type == KeyEventType.KeyUp && e.key == Key.Enter) {
        model.search(typedDelegate.value)
        true
    } else false
}
