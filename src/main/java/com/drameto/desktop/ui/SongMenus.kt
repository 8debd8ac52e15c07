/*
 * Keeps at most one song context menu open at a time in a state flow. show and showList replace
 * whatever menu is open with a new Open value, close clears it, and the UI redraws from each value
 * that open emits.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.geometry.Offset
import com.drameto.data.model.Song
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The song context menu's state: the songs it is open on and where, or null
 * when it is closed.
 */
object SongMenus {
    data class Open(
        val songs: List<Song>,
        val at: Offset,
        /** Set when opened on a row of one of the user's own playlists. */
        val ownPlaylistId: String? = null,
        /** Set for the list menu: the page it was opened on. */
        val from: String? = null,
        /** The page's own menu items, as label and action. */
        val extra: List<Pair<String, () -> Unit>> = emptyList(),
        /** The page's own copyable link, or null when it has none. */
        val link: String? = null,
    )

    /**
     * Only this object writes the flow, while readers get the read-only view in open.
     */
    private val _open = MutableStateFlow<Open?>(null)
    val open: StateFlow<Open?> = _open.asStateFlow()

    /** Opens the menu on [songs] at [at]; does nothing when [songs] is empty. */
    fun show(songs: List<Song>, at: Offset, ownPlaylistId: String? = null) {
        /**
         * An empty list leaves any menu that is already open unchanged rather than closing it.
         */
        if (songs.isNotEmpty()) _open.value = Open(songs, at, ownPlaylistId)
    }

    /** Opens the list menu on [songs]. [from] names the page; [extra] is that
     *  page's own items; [link] is the page's own copyable link. Does nothing
     *  when both [songs] and [extra] are empty. */
    fun showList(songs: List<Song>, at: Offset, from: String,
                 extra: List<Pair<String, () -> Unit>> = emptyList(), link: String? = null) {
        // A page can open the list menu with no songs when it supplies its own items, e.g. an
        // empty page with one extra action.
        if (songs.isNotEmpty() || extra.isNotEmpty())
            _open.value = Open(songs, at, from = from, extra = extra, link = link)
    }

    fun close() {
        _open.value = null
    }
}
