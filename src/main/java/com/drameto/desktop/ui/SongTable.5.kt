/*
 * Opens the song menu at a spot derived from the button's laid-out position.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import com.drameto.data.model.Song

// Bar button that opens the song menu anchored just below the button's measured position.
@Composable
fun SongMenuButtonLabelled(label: String, songs: List<Song>) {
    // remember keeps one WindowSpot across recompositions, the same one the positioning callback
    // receives.
    val at = remember { WindowSpot() }
    Box(Modifier.onGloballyPositioned { c: LayoutCoordinates -> at.coords = c }) {
        // below() runs at click time, after layout has reported coordinates.
        BarButton(label) { SongMenus.show(songs, at.below()) }
    }
}
