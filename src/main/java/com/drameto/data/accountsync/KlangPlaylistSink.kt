/*
 * Gives sync two read-only list properties and one write path, so regular and smart playlists are
 * always replaced together from a single sync result.
 */
package com.drameto.data.accountsync

import com.drameto.data.library.LocalPlaylist
import com.drameto.data.library.SmartPlaylist

/**
 * Sync access to Klang's own playlists and smart playlists.
 */
interface KlangPlaylistSink {
    val klangPlaylists: List<LocalPlaylist>
    val klangSmartPlaylists: List<SmartPlaylist>

    /**
     * Replaces both playlist lists with what a sync produced; [managed] holds
     * the playlist ids that sync manages.
     */
    fun applyKlangPlaylistsFromSync(lists: List<LocalPlaylist>, smart: List<SmartPlaylist>, managed: Set<String>)
}
