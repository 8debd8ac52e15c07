/*
 * Assembles the podcast Home: episodes from the page and explore fetches, shows from the page and
 * home fetches, then searches for two topics that rotate between loads; all fetches run
 * concurrently within the caller's scope.
 */
package com.drameto.data.podcasts

import com.drameto.data.DebugLog
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.loadHome(): Podcasts.Home {
    // The three fetches run concurrently.
    val page = async { Podcasts.fetchPage() }
    // Explore and home failures are logged and become null, so only a page failure aborts the
    // load.
    val explore = async {
        runCatching { Podcasts.fetchExplore() }
            .onFailure { DebugLog.w("podcasts", "explore episodes failed", it) }
            .getOrNull()
    }
    val home = async {
        runCatching { Podcasts.fetchHome() }
            .onFailure { DebugLog.w("podcasts", "home shelves failed", it) }
            .getOrNull()
    }

    val shelf = page.await()?.let(PodcastParser::episodesIn).orEmpty()
    val browsed = explore.await()?.let(PodcastParser::episodesIn).orEmpty()
    // The page's episodes come first, explore's behind them; the first occurrence of
    // each video wins.
    val popular = (shelf + browsed).distinctBy { it.videoId }

    // Awaiting page again returns its same result; shows deduplicate by browse id, page's first.
    val shows = (page.await()?.let(PodcastParser::showsIn).orEmpty() +
        home.await()?.let(PodcastParser::showsIn).orEmpty()).distinctBy { it.browseId }

    if (popular.isEmpty() && shows.isEmpty()) {
        throw IOException("YouTube Music sent no podcasts")
    }

    // So the rails rotate: one step a day by the calendar, and one more on each Home load.
    val visit = ((System.currentTimeMillis() / 86_400_000L).toInt() +
        Podcasts.homeVisits.getAndIncrement())
    // With visit 20000 and 10 topics, indices 0 and 3 are picked; when both indices match,
    // distinct leaves one topic.
    val topics = listOf(visit % Podcasts.TOPICS.size, (visit * 7 + 3) % Podcasts.TOPICS.size)
        .distinct().map { Podcasts.TOPICS[it] }

    // One search per picked topic, run concurrently; topics without results are dropped.
    val searched = topics.map { topic -> async { topic to Podcasts.fetchMore(topic) } }
        .awaitAll()
        .filter { (_, episodes) -> episodes.isNotEmpty() }

    return Podcasts.Home(popular, shows, searched)
}
