/*
 * Holds shared window state and actions for the desktop frame. Each action tries WindowsFrame
 * first and falls back to Swing extendedState when that returns false.
 */
package com.drameto.desktop

import androidx.compose.ui.unit.dp
import javax.swing.JFrame

object DesktopWindow {
    /**
     * A missing os.name becomes empty, so every macOS path is skipped.
     */
    val isMac = System.getProperty("os.name").orEmpty().lowercase().startsWith("mac")
    val topInset = if (isMac) 28.dp else 0.dp // the traffic lights' own strip

    /**
     * These stay null or no-op until assigned, so Swing fallbacks do nothing before then.
     */
    internal var window: JFrame? = null
    internal var close: () -> Unit = {}
    internal var quit: () -> Unit = {}

    // On macOS, lets the content extend under a transparent, untitled title bar.
    fun style(window: JFrame) {
        if (!isMac) return
        with(window.rootPane) {
            putClientProperty("apple.awt.fullWindowContent", true)
            putClientProperty("apple.awt.transparentTitleBar", true)
            putClientProperty("apple.awt.windowTitleVisible", false)
        }
    }

    fun minimize() {
        if (!WindowsFrame.minimize()) window?.extendedState = JFrame.ICONIFIED
    }

    fun toggleMaximize() {
        if (WindowsFrame.toggleMaximize()) return
        val w = window ?: return
        // Either maximize bit counts as maximized, so a half-maximized window goes to NORMAL.
        w.extendedState = if (w.extendedState and (JFrame.MAXIMIZED_HORIZ or JFrame.MAXIMIZED_VERT) != 0) JFrame.NORMAL
        else JFrame.MAXIMIZED_HORIZ or JFrame.MAXIMIZED_VERT
    }

    val drawsFrame get() = WindowsFrame.drawn
}
