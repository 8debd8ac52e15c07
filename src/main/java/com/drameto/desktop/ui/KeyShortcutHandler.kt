/*
 * Maps key-down events to search focus, table find and history navigation. To pick the find target
 * it reads the shared TableFind state and the current page from Nav. Returning false lets other
 * key handlers see the event.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Global key shortcuts: Ctrl+K / Ctrl+L focus the search field, Ctrl+F starts finding
 * in the current page's table, Alt+← / Alt+→ navigate back / forward.
 * Returns true when the key was handled.
 */
internal class KeyShortcutHandler(
    private val search: FocusRequester,
    private val nav: Nav,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up events always return false, even for the shortcut keys.
        if (e.type != KeyEventType.KeyDown) return false
        if (e.isCtrlPressed && (e.key == Key.K || e.key == Key.L)) {
            search.requestFocus(); return true
        } else if (e.isCtrlPressed && e.key == Key.F) {
            // Only the TableSort registered for the page currently shown is used.
            val s = TableFind.current.value?.takeIf { it.first == nav.page.value }?.second
            // If no TableSort is registered, or it belongs to another page, Ctrl+F falls through
            // and is reported as unhandled.
            if (s != null) { s.finding = true; return true }
        } else if (e.isAltPressed && e.key == Key.DirectionLeft) {
            nav.back(); return true
        } else if (e.isAltPressed && e.key == Key.DirectionRight) {
            nav.forward(); return true
        }
        // Any other key is left unhandled.
        return false
    }
}
