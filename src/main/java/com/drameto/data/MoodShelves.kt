/*
 * Builds mood and genre shelves for the home screen. It browses the catalog root, flattens every
 * category into one list, picks indices from a day-based seed, and fetches each chosen mood page
 * in parallel.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.HomeShelf
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Up to four mood/genre shelves for the home screen, rotating daily through the full catalog.
internal suspend fun moodShelves(): List<HomeShelf> = coroutineScope {
    val root = Innertube.browse("FEmusic_moods_and_genres")
    val moods = InnertubeParser.parseMoodAndGenres(root).flatMap { it.items }
    if (moods.isEmpty()) return@coroutineScope emptyList()
    // 86_400_000 ms per day
    val daySeed = (System.currentTimeMillis() / 86_400_000).toInt()
    // The double modulo keeps the index non-negative even if daySeed * 7 + 3 overflows. For
    // example, seed 20000 with 30 moods gives 20 and 23. distinct() avoids fetching the same mood
    // twice when both land on one index.
    val picks = listOf(daySeed, daySeed * 7 + 3).map {
        ((it % moods.size) + moods.size) % moods.size
    }.distinct()
    picks
        .map { i ->
            async {
                // One mood's page: up to two non-empty shelves, subtitled with the mood's title.
                val mood = moods[i]
                val first = Innertube.browse(browseId = mood.browseId, params = mood.params)
                val shelves = InnertubeParser.parseHome(first)
                    .ifEmpty { InnertubeParser.parseHomeContinuation(first) }
                shelves
                    .filter { it.items.isNotEmpty() }
                    .take(2)
                    .map { it.copy(subtitle = mood.title) }
            }
        }
        .awaitAll()
        .flatten()
}
