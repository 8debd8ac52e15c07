/*
 * Fetches the first twelve subscriptions concurrently; for each show, its episode list and a
 * videoId-to-timeAgo map load in parallel and are merged before Podcasts.newestFirst combines all
 * the lists.
 */
package com.drameto.data.podcasts

import com.drameto.data.DebugLog
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Fetch each subscription's most-recent episodes concurrently, then interleave newest-first. */
internal suspend fun latestFromSubscriptions(perShow: Int): List<PodcastEpisode> = coroutineScope {
    val byShow = Podcasts._subscriptions.value.take(12).map { s ->
        async {
            val own = async {
                // A failed fetch is logged and yields an empty list, so one show cannot fail the
                // whole call.
                runCatching { Podcasts.show(s.browseId).episodes.take(perShow) }
                    .onFailure { DebugLog.w("Podcasts", "latest of ${s.title} failed", it) }
                    .getOrNull().orEmpty()
            }
            val english = async { englishEpisodeDates(s, perShow) }
            val e = own.await()
            val d = english.await()
            e.map { if (d[it.videoId] != null) it.copy(published = d[it.videoId]!!) else it }
        }
    }.awaitAll()
    Podcasts.newestFirst(byShow)
}
