/*
 * Wraps the sidebar-width preference setter as a function object, passing both arguments through
 * unchanged.
 */
package com.drameto.desktop.ui

import com.drameto.desktop.DesktopPrefs

/**
 * A named `(Float, Boolean) -> Unit` that forwards to [DesktopPrefs.setSidebarWidth].
 */
internal class SidebarWidthSetter(private val prefs: DesktopPrefs) : (Float, Boolean) -> Unit {
    override fun invoke(width: Float, flag: Boolean) = prefs.setSidebarWidth(width, flag)
}
