/*
 * Positions a popup from the anchor, window and popup pixel sizes, leaving a 4 px gap to the
 * anchor.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places a popup directly below its anchor, with its right edge flush to the
 * anchor's right edge. Flips above the anchor when there is no room below,
 * and stays on screen horizontally.
 */
object BelowRightEdge : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Example: anchor right 300, popup width 120 and window width 800 give x 180, clamped into
        // 0..680. A popup wider than the window gets 0.
        val x = (anchorBounds.right - popupContentSize.width)
            .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        val below = anchorBounds.bottom + 4
        // When flipped above, the top is clamped at 0, so a very tall popup overlaps the anchor
        // rather than leave the window.
        val y = if (below + popupContentSize.height <= windowSize.height) below
        else (anchorBounds.top - 4 - popupContentSize.height).coerceAtLeast(0)
        return IntOffset(x, y)
    }
}
