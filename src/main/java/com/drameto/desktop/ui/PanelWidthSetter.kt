/*
 * Wraps the panel-width preference setter as a function object, passing both the width and the
 * flag through unchanged.
 */
package com.drameto.desktop.ui

import com.drameto.desktop.DesktopPrefs

/**
 * A named `(Float, Boolean) -> Unit` that forwards to [DesktopPrefs.setPanelWidth].
 * Sibling of [SidebarWidthSetter].
 */
internal class PanelWidthSetter(private val prefs: DesktopPrefs) : (Float, Boolean) -> Unit {
    override fun invoke(width: Float, flag: Boolean) = prefs.setPanelWidth(width, flag)
}
