/*
 * Loads the rest of the home shelves in the background after the first page. One coroutine follows
 * the continuation token, and one coroutine per home source fetches extras. They all share one
 * lock object, a growing shelf list and an array with a slot per source. publish
 * rebuilds the whole result from these each time, so it can run again whenever any of them
 * changes.
 */
package com.drameto.data

import com.drameto.data.MusicRepository.HomeSource
import com.drameto.data.MusicRepository._homeMore
import com.drameto.data.MusicRepository.dedupeKey
import com.drameto.data.model.HomeShelf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.followHomeScope(token: String?, first: List<HomeShelf>) {
        val merged = Any()
        val extended = mutableListOf<HomeShelf>()
        val picks = arrayOfNulls<List<HomeShelf>>(HomeSource.entries.size)

        launch { followHomeContinuations(token, merged, extended, first, picks) }
        HomeSource.entries.forEach { source ->
            launch { followHomeExtra(picks, source, merged, first, extended) }
        }
    }

// Publishes the follow-up shelves, leaving out empty ones and any already
// shown on the first page or earlier in the list.
internal fun publish(
        merged: Any,
        first: List<HomeShelf>,
        extended: List<HomeShelf>,
        picks: Array<List<HomeShelf>?>,
    ) = synchronized(merged) {
        val seen = first.mapTo(HashSet()) { dedupeKey(it) }
        // Continuation shelves come before the per-source picks, so when two shelves share a
        // dedupe key, the continuation copy is kept.
        _homeMore.value = (extended + picks.filterNotNull().flatten())
            .filter { it.items.isNotEmpty() && seen.add(dedupeKey(it)) }
    }
