/*
 * Resolves one track, first from the shared found cache and otherwise through PlaylistImport while
 * holding a permit from the caller's semaphore.
 */
package com.drameto.data.spotify

import com.drameto.data.library.SongRef
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Resolves a Spotify track to a SongRef. Matches are cached by track URI;
 * misses are not cached.
 */
internal suspend fun matchOne(item: SpotifyLibrary.Item, gate: Semaphore): SongRef? {
    // Cache hits return without a permit, so they never wait behind running lookups.
    SpotifySync.found[item.uri]?.let { return it }
    return gate.withPermit {
        // A thrown match becomes null, so a failed lookup counts as unmatched.
        runCatching { PlaylistImport.match(item.track) }.getOrNull()
            ?.let(SongRef::of)
            ?.also { SpotifySync.found[item.uri] = it }
    }
}
