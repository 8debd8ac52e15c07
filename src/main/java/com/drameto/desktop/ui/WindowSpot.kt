/*
 * Maps offsets from an anchor's layout space to the window root, using whatever coordinates were
 * last stored.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

// Where a dropdown sits: turns spots measured in an anchor's own space into root coordinates.
class WindowSpot {
    /**
     * While null, below() yields Offset(0f, 0f), since the missing height becomes 0 and of()
     * returns it unchanged.
     */
    var coords: LayoutCoordinates? = null

    // A point measured in the anchor's own space, root-absolute; unplaced or detached, taken at face value.
    fun of(local: Offset): Offset =
        coords?.takeIf { it.isAttached }?.localToRoot(local) ?: local

    // Just below the anchor, in root-absolute coordinates.
    fun below(): Offset =
        of(Offset(0f, coords?.size?.height?.toFloat() ?: 0f))
}
