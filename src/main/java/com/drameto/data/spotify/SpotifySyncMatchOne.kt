/*
 * Runs track matching with one coroutine per item, all sharing a single semaphore that matchOne
 * takes only on cache misses.
 */
package com.drameto.data.spotify

import com.drameto.data.library.SongRef
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/** Matches all items with at most four matches running at once; unmatched items are dropped. */
internal suspend fun matchAll(items: List<SpotifyLibrary.Item>): List<SongRef> = coroutineScope {
    val gate = Semaphore(4)
    // awaitAll keeps input order, so the refs follow items with unmatched ones removed.
    items.map { item -> async { matchOne(item, gate) } }
        .awaitAll().filterNotNull()
}
