/*
 * Holds app-wide state for dragging songs. start sets the carried songs, move records the pointer
 * and hit-tests the rectangles registered through target, and drop clears the state and sends the
 * songs to SongActions. Targets stay registered until forget is called with the same id. LIKED and
 * QUEUE are reserved ids; any other id is passed to addToPlaylist as the playlist.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.drameto.data.model.Song
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

/** The song(s) in flight during a drag, and which drop target the pointer is over. */
object DragSongs {
    /** The songs being dragged, or null when not dragging. */
    val carrying = MutableStateFlow<List<Song>?>(null)
    /** Pointer position during the drag, in window coordinates. */
    val at = MutableStateFlow(Offset.Zero)
    /** The drop target currently under the pointer, or null. */
    val over = MutableStateFlow<String?>(null)

    private val targets = ConcurrentHashMap<String, Rect>()

    fun target(id: String, bounds: Rect) { targets[id] = bounds }
    fun forget(id: String) { targets.remove(id) }

    fun start(songs: List<Song>, p: Offset) {
        // An empty list starts nothing, so carrying stays null.
        if (songs.isNotEmpty()) { carrying.value = songs; move(p) }
    }

    fun move(p: Offset) {
        at.value = p
        // Where rectangles overlap, the first entry found wins, and this map's iteration order is
        // unspecified.
        over.value = targets.entries.firstOrNull { (_, r) -> p in r }?.key
    }

    fun drop() {
        val songs = carrying.value
        val target = over.value
        // State is cleared before dispatch, so a drop over no target simply ends the drag.
        carrying.value = null
        over.value = null
        if (songs != null && target != null) {
            when (target) {
                LIKED -> SongActions.setLiked(songs, true)
                QUEUE -> SongActions.addToQueue(songs)
                else -> SongActions.addToPlaylist(songs, target)
            }
        }
    }

    const val LIKED = "liked"
    const val QUEUE = "queue"
}
