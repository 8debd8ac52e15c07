/*
 * Turns tray icon mouse events into changes to the shared menu position and into showing the main
 * window.
 */
package com.drameto.desktop

import androidx.compose.runtime.MutableState
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/** Right-click opens the tray menu at the pointer; left-click closes it and shows the main window. */
internal class KlangTrayMouseAdapter(private val menuAtDelegate: MutableState<Point?>) : MouseAdapter() {
    override fun mouseReleased(e: MouseEvent) {
        // Checking BUTTON3 as well covers releases where isPopupTrigger is false.
        if (e.isPopupTrigger || e.button == MouseEvent.BUTTON3) {
            menuAtDelegate.value = e.locationOnScreen
        }
    }

    override fun mouseClicked(e: MouseEvent) {
        if (e.button != MouseEvent.BUTTON1) return
        // Clearing the point hides any open menu before the window appears.
        menuAtDelegate.value = null
        AppWindow.show()
    }
}
