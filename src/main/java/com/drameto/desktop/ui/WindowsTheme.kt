/*
 * Answers one question, whether to use dark mode, from a per-user Windows setting.
 */
package com.drameto.desktop.ui

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

// The system's app theme, read from the registry; where it can't be read, dark.
object WindowsTheme {
    fun dark(): Boolean = runCatching {
        // A stored 0 means apps use dark, so any nonzero value returns false.
        Advapi32Util.registryGetIntValue(
            WinReg.HKEY_CURRENT_USER,
            "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
            "AppsUseLightTheme",
        ) == 0
    }.getOrDefault(true)
}
