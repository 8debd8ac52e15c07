/*
 * The "…" button beside a song: opens the song context menu just below itself, on the given songs
 * and, for a row of one of the user's own playlists, with that playlist's id.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import com.drameto.data.model.Song

/** Opens [SongMenus] on [songs] below this button; [own] is the own playlist's id, if any. */
@Composable
fun SongMenuButton(songs: List<Song>, own: String? = null) {
    val spot = remember { WindowSpot() }
    Box(Modifier.onGloballyPositioned { spot.coords = it }) {
        Glyph(Icons.Rounded.MoreHoriz, "More options") { SongMenus.show(songs, spot.below(), own) }
    }
}
