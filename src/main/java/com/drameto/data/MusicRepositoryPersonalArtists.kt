/*
 * Turns replayed play history into artist entries; the lookups run as children of one coroutine
 * scope, so one failing lookup cancels the others.
 */
package com.drameto.data

import com.drameto.data.history.History
import com.drameto.data.library.HiddenList
import com.drameto.data.library.LibraryStore
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * The listener's most-played artists over the last 90 days, with hidden artists dropped.
 * At most twelve are looked up, three at a time, and the results are de-duplicated by browse id.
 */
suspend fun MusicRepository.personalArtists(): List<ExploreFeed.Artist> = coroutineScope {
    val hidden = LibraryStore.hidden.value
    // The L suffix keeps this Long: 90 days is 7,776,000,000 ms, beyond Int range.
    val since = System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000
    val listened = History.replay(History.records.value, since)
        .topArtists
        .filterNot { hidden.hidesArtist(it.title) }
    val pool = Semaphore(3)
    // Failed lookups come back null and are dropped, not replaced, so fewer than twelve artists
    // may be returned.
    listened.take(12)
        .map { async { loadPersonalArtist(pool, it) } }
        .awaitAll()
        .filterNotNull()
        .distinctBy { it.browseId }
}
