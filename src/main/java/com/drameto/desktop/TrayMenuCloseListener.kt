/*
 * Runs the onClose callback each time the window it is attached to loses focus.
 */
package com.drameto.desktop

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

internal class TrayMenuCloseListener(val onClose: () -> Unit) : WindowAdapter() {
    override fun windowLostFocus(e: WindowEvent) {
        onClose()
    }
}
