/*
 * Installs WindowsFrame on a visible window's native handle, retrying up to 20 times, 100 ms
 * apart, about two seconds in all.
 */
package com.drameto.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.delay

internal class InstallWindowsFrame(
    private val visibleDelegate: State<Boolean>,
    private val thisWindow: FrameWindowScope,
) {
    suspend fun run() {
        // Visibility is read once, so a window shown later does not start the retries.
        if (!visibleDelegate.value) return
        repeat(20) {
            val scope = thisWindow
            // A handle is read only from a displayable window; 0 stands for none and skips the
            // install.
            val handle = if (scope.window.isDisplayable) scope.window.windowHandle else 0L
            if (handle != 0L && WindowsFrame.install(handle)) return
            delay(100)
        }
    }
}
