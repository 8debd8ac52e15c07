/*
 * Cleans up when its effect leaves composition: it removes the tray icon from the system tray and
 * clears the shared icon state.
 */
package com.drameto.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.awt.SystemTray
import java.awt.TrayIcon

internal class KlangTrayDisposable(
    val scope: DisposableEffectScope,
    val iconState: MutableState<TrayIcon?>,
    val tray: SystemTray,
    val trayIcon: TrayIcon,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any failure from remove, so the state below is still cleared.
        runCatching { tray.remove(trayIcon) }
        iconState.value = null
    }
}
