/*
 * Passes AWT focus gains on to DesktopAccountSync, reaching its current instance only after
 * isStarted reports true.
 */
package com.drameto.desktop

import com.drameto.desktop.account.DesktopAccountSync
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** Tells the account sync, once started, that the window gained focus. */
class AccountFocusListener : WindowAdapter() {
    override fun windowGainedFocus(e: WindowEvent) {
        // Focus events that arrive before the sync starts are dropped.
        if (DesktopAccountSync.isStarted) {
            DesktopAccountSync.current.onFocus()
        }
    }
}
