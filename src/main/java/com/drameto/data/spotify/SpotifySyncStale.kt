/*
 * Decides for each playlist whether a sync must fetch it again, by comparing it with the local
 * copy stored under the same id. Only the revision lookup takes a semaphore permit, so playlists
 * that are missing or forced return before any network call.
 */
package com.drameto.data.spotify

import com.drameto.data.library.LibraryStore
import com.drameto.data.library.LocalPlaylist
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Returns [list] when it has to be fetched again: it is not held locally, [force] is set,
 * or its Spotify revision is unknown or differs from the stored one. Returns null when
 * the local copy is current.
 */
internal suspend fun staleOrNull(
    have: Map<String, LocalPlaylist>,
    list: SpotifyLibrary.Playlist,
    force: Boolean,
    gate: Semaphore,
    cookie: String,
): SpotifyLibrary.Playlist? {
    val mine = have[list.id] ?: return list
    if (force) return list
    val rev = gate.withPermit { SpotifyLibrary.revision(cookie, list.id) }
    // A null revision means it could not be read, and that counts as stale.
    if (rev == null || rev != mine.spotifyRevision) return list
    // Name or cover may have changed while the revision stayed the same; update them in place.
    if (mine.name != list.name || mine.coverUrl != list.imageUrl)
        // Stores the same songs and revision again, so the next check still finds the playlist
        // current.
        LibraryStore.putSpotifyPlaylist(
            list.id, list.name, mine.songs.map { it.toSong() },
            rev, list.imageUrl,
        )
    return null
}
