/*
 * Links WindowsMedia to this window through a handle provider rather than a fixed handle, so each
 * read reflects whether the window is displayable.
 */
package com.drameto.desktop

import androidx.compose.ui.window.FrameWindowScope

/**
 * Hands [WindowsMedia.follow] this window's handle, or 0 while the window is not displayable.
 */
internal class MediaFollower(
    private val thisWindow: FrameWindowScope,
) {
    suspend fun run() {
        WindowsMedia.follow {
            if (thisWindow.window.isDisplayable) thisWindow.window.windowHandle else 0L
        }
    }
}
