/*
 * Builds the lazy list for a smart playlist page in display order: a cover header with a song
 * count, an action row wired to the player, an empty note, the song table and a closing item. The
 * fixed item keys let Compose keep each item's state across recompositions.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.drameto.data.model.Song
import com.drameto.data.library.SmartPlaylist
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext

/** Gradient behind the smart playlist's cover header. */
private val SmartWash = listOf(
    Color(0xFF3A2E55), Color(0xFF1C1A2D), Color(0xFF11131E))

/**
 * The smart playlist page's list: cover header, action row, an empty note
 * when no song matches, the song table and a closing item.
 */
fun LazyListScope.smartPageContent(
    name: String,
    songs: List<Song>,
    selection: Selection,
    context: PlayContext,
    own: SmartPlaylist?,
) {
    // Only a count of exactly one reads "1 song", so an empty playlist shows "0 songs".
    coverHeader("Smart playlist", name, null, false,
        "Klang · updates itself · " + (if (songs.size == 1) "1 song" else "${songs.size} songs"),
        Icons.Rounded.AutoAwesome, SmartWash)
    item("actions") {
        // Play and shuffle are enabled only when songs exist. Each remembered lambda is rebuilt
        // only when its keys change. Play-all starts at index 0.
        ActionRow(
            context,
            songs.isNotEmpty(),
            remember(songs, context) { { Player.playAll(songs, 0, context) } },
            remember(songs, context) { { Player.shuffleAll(songs, context) } },
            null,
            remember(songs, name) { { at: Offset -> smartPageMenu(songs, name, at) } },
            // Only playlists the user owns point at where their rules are edited
            if (own != null) "Change its rules on your phone" else null,
        ) {
            SmartPageActionsTrailing(songs)
        }
    }
    // The table below is still added after this note, even with no songs.
    if (songs.isEmpty()) {
        item("empty") { SmartPageEmpty() }
    }
    songTable(songs, selection, context)
    // Always added last, whether or not any songs matched.
    item("end") { SmartPageEnd() }
}
