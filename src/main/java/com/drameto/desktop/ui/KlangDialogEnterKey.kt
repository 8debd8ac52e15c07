/*
 * Handles key events for a dialog by running the action held in a shared DialogEnter when Return
 * or NumPad Enter is pressed.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Confirms the dialog via [DialogEnter.action] when Enter or NumPad Enter is
 *  pressed, consuming the key only when there is an action to run. */
internal class KlangDialogEnterKey(private val enter: DialogEnter) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down counts, so one press runs the action once rather than twice.
        if (e.type != KeyEventType.KeyDown) return false
        if (e.key != Key.Enter && e.key != Key.NumPadEnter) return false
        // With no action set, the event stays unconsumed for other handlers.
        val go = enter.action ?: return false
        go()
        return true
    }
}
