/*
 * Exposes liked songs, hidden items, saved lists and disliked ids as state flows for sync to read.
 * Sync results come back as maps of upserts keyed by id, plus separate sets of ids to delete.
 */
package com.drameto.data.accountsync

import com.drameto.data.library.HiddenArtist
import com.drameto.data.library.HiddenList
import com.drameto.data.library.HiddenSong
import com.drameto.data.library.SavedList
import com.drameto.data.library.SongRef
import kotlinx.coroutines.flow.StateFlow

/**
 * Library state that sync reads and writes back.
 */
interface LibrarySide {
    val liked: StateFlow<List<SongRef>>
    val hidden: StateFlow<HiddenList>
    val savedLists: StateFlow<List<SavedList>>
    /**
     * Disliked entries are plain id strings, not typed records like the other flows.
     */
    val disliked: StateFlow<Set<String>>
    fun applyLikesFromSync(upserts: Map<String, SongRef>, deletes: Set<String>)
    /**
     * Songs and artists arrive as separate maps and delete sets, so each kind is merged on its
     * own.
     */
    fun applyHiddenFromSync(
        songs: Map<String, HiddenSong>,
        artists: Map<String, HiddenArtist>,
        deletedSongs: Set<String>,
        deletedArtists: Set<String>,
    )
    /** Applies synced saved lists plus the disliked / undisliked sets. */
    fun applySavedFromSync(
        lists: Map<String, SavedList>,
        deletedLists: Set<String>,
        disliked: Set<String>,
        undisliked: Set<String>,
    )
}
