/*
 * Draws the one song context menu that SongMenus holds open, at the spot it was opened, over the
 * whole window. Every entry acts through SongActions (or the page's own extra items) and closes the
 * menu; a click outside closes it too.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.automirrored.rounded.PlaylistPlay
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material.icons.rounded.ThumbDownOffAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.drameto.data.download.Downloads
import com.drameto.data.library.LibraryStore
import kotlinx.coroutines.launch

/** Places the menu's corner at [at] (window coordinates), kept inside the window. */
private class AtSpot(private val at: Offset) : PopupPositionProvider {
    /**
     * Clamps the corner so the whole menu stays in the window and ignores the anchor bounds. For
     * example, a window 800 wide, a menu 200 wide and x at 700 gives 600. If the menu is wider
     * than the window, the upper bound becomes 0, so x is 0.
     */
    override fun calculatePosition(
        anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize,
    ): IntOffset = IntOffset(
        at.x.toInt().coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
        at.y.toInt().coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
    )
}

/** The song menu, while one is open. */
@Composable
fun SongMenuHost() {
    // Null while no menu is open.
    val open by SongMenus.open.collectAsState()
    // Remembered before the early return, so an action launched as its entry closes the menu goes on.
    val scope = rememberCoroutineScope()
    // The library flows below are collected only while a menu is open.
    val menu = open ?: return
    val songs = menu.songs
    val liked by LibraryStore.liked.collectAsState()
    val playlists by LibraryStore.playlists.collectAsState()
    // Every entry closes the menu after acting.
    fun act(block: () -> Unit): () -> Unit = { SongMenus.close(); block() }
    // A click outside the popup calls SongMenus.close through onDismissRequest.
    Popup(popupPositionProvider = AtSpot(menu.at), onDismissRequest = SongMenus::close, properties = PopupProperties(focusable = true)) {
        // A right click inside the menu also closes it.
        Column(
            Modifier.width(K.songMenuWidth).menuSurface().verticalScroll(rememberScrollState())
                .pointerInput(Unit) { awaitPointerEventScope { closeOnRightClick(SongMenus::close) } },
        ) {
            val first = songs.firstOrNull()
            // The caller's label wins over song details. A library row's menu has no songs, so it
            // shows only the label. With no label and no songs, there is no header.
            when {
                menu.from != null -> MenuHeader(menu.from, if (songs.isEmpty()) null else "${songs.size} songs")
                songs.size == 1 && first != null -> MenuHeader(first.title, first.artist)
                songs.size > 1 -> MenuHeader("${songs.size} songs")
            }
            menu.extra.forEach { (label, action) -> MenuItem(label, onClick = act(action)) }
            // The divider appears only when there are extra items and song entries to separate.
            if (menu.extra.isNotEmpty() && songs.isNotEmpty()) MenuDivider()
            if (songs.isNotEmpty()) {
                MenuItem("Play next", Icons.AutoMirrored.Rounded.PlaylistPlay, onClick = act { SongActions.playNext(songs) })
                MenuItem("Add to queue", Icons.AutoMirrored.Rounded.QueueMusic, onClick = act { SongActions.addToQueue(songs) })
                if (first != null && songs.size == 1) {
                    // Shown for a single song only. The launch runs in the scope remembered above,
                    // not in the popup.
                    MenuItem("Start radio", Icons.Rounded.Radio, onClick = act { scope.launch { SongActions.startRadio(first) } })
                }
                MenuDivider()
                // The entry unlikes only when every song is already liked. For example, if 2 of 3
                // songs are liked, allLiked is false, so it offers "Save" and calls
                // setLiked(songs, true).
                val allLiked = songs.all { s -> liked.any { it.videoId == s.videoId } }
                MenuItem(
                    if (allLiked) "Remove from Liked songs" else "Save to Liked songs",
                    if (allLiked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    onClick = act { SongActions.setLiked(songs, !allLiked) },
                )
                MenuItem("Add to new playlist", Icons.AutoMirrored.Rounded.PlaylistAdd, onClick = act {
                    SongActions.newPlaylistWith(songs, nextPlaylistName())
                })
                // Leaves out the playlist the menu was opened from, which gets the removal entry
                // below instead.
                playlists.filter { it.id != menu.ownPlaylistId }.forEach { pl ->
                    MenuItem("Add to ${pl.name}", onClick = act { SongActions.addToPlaylist(songs, pl.id) })
                }
                menu.ownPlaylistId?.let { own ->
                    MenuItem("Remove from this playlist", Icons.Rounded.Delete, destructive = true, onClick = act {
                        // Removes the songs one call at a time.
                        songs.forEach { SongActions.removeFromPlaylist(own, it) }
                    })
                }
                // Collecting the download entries makes the label recompute when a download starts
                // or finishes. A null label hides the entry.
                val downloads by Downloads.entries.collectAsState()
                val download = remember(songs, downloads) { downloadLabel(songs) }
                if (download != null) {
                    MenuItem(download, Icons.Rounded.Download, onClick = act { SongActions.toggleDownload(songs) })
                }
                // Link and taste entries act on a single song.
                if (first != null && songs.size == 1) {
                    MenuItem("Copy link", Icons.Rounded.Link, onClick = act { SongActions.copyLink(first) })
                    MenuDivider()
                    MenuItem("Not interested", Icons.Rounded.ThumbDown, onClick = act { SongActions.notInterested(first) })
                    MenuItem("Dislike", Icons.Rounded.ThumbDownOffAlt, onClick = act { SongActions.dislike(first) })
                    MenuItem("Don't play this artist", Icons.Rounded.Block, onClick = act { SongActions.dontPlayArtist(first) })
                }
            }
            // Shown whenever the menu carries a link, even with no songs.
            menu.link?.let { link ->
                MenuItem("Copy link", Icons.Rounded.Link, onClick = act {
                    SongActions.clipboard(link)
                    Toasts.show("Link copied")
                })
            }
        }
    }
}
