/*
 * Filters playlists down to those that need a resync. Each list is checked in its own coroutine,
 * and the shared semaphore caps how many track-id lookups run at once; awaitAll keeps the input
 * order.
 */
package com.drameto.data.spotify

import com.drameto.data.library.LocalPlaylist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Keep only the lists whose tracks are missing or out of date with the cached set. */
internal suspend fun CoroutineScope.staleLists(
    lists: List<SpotifyLibrary.Playlist>,
    have: Map<String, LocalPlaylist>,
    force: Boolean,
    gate: Semaphore,
    cookie: String,
): List<SpotifyLibrary.Playlist> = lists.map { list ->
    async { staleCheck(have, list, force, gate, cookie) }
}.awaitAll().filterNotNull()

/**
 * Returns the list itself when it is stale, or null so staleLists drops it.
 */
private suspend fun staleCheck(
    have: Map<String, LocalPlaylist>,
    list: SpotifyLibrary.Playlist,
    force: Boolean,
    gate: Semaphore,
    cookie: String,
): SpotifyLibrary.Playlist? {
    val current = have[list.id]
    val missingTracks = current == null || current.tracks.isEmpty()
    // Case is ignored, so "Chill" against "chill" is not a rename.
    val renamed = current != null && !current.name.equals(list.name, ignoreCase = true)
    // Without a snapshot we can't detect changes, so fall back to trusting the cache.
    val changed = force || renamed || (list.snapshotId != null &&
        current?.snapshotId != list.snapshotId)
    return gate.withPermit {
        // spotifyTrackIds is the leftmost operand, so it runs for every list even when
        // missingTracks or changed already decides; a null result alone marks the list stale.
        list.takeIf { spotifyTrackIds(list.id, cookie, force) == null || missingTracks || changed }
    }
}
