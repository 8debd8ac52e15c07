/*
 * Picks the video or audio preset size, records it in the Compose window state, and resizes the
 * AWT window in device pixels.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

// Suggested sizes per mode.
internal val MINI_VIDEO = DpSize(430.dp, 306.dp)
internal val MINI_AUDIO = DpSize(360.dp, 132.dp)

/**
 * Set the “always on top” mini player to the size for its mode, both in [state] and
 * on the AWT window itself, scaled by the screen's transform.
 */
internal suspend fun sizeMiniPlayerWindow(withVideo: Boolean, state: WindowState, thisWindow: FrameWindowScope) {
    val want = if (withVideo) MINI_VIDEO else MINI_AUDIO
    state.size = want
    // Without a graphics configuration the scale falls back to 1.0; at a scale of 1.5 the video
    // preset becomes 645 by 459 pixels.
    val scale = thisWindow.window.graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0
    thisWindow.window.setSize((want.width.value * scale).toInt(), (want.height.value * scale).toInt())
}
