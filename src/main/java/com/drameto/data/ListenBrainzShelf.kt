/*
 * Builds the single ListenBrainz home shelf. Each recommendation is searched on YouTube Music in
 * parallel, and the first song hit is kept. Picks that resolve to the same videoId are collapsed.
 * The hidden-list filter then runs before the survivors become shelf items.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.library.LibraryStore
import com.drameto.data.listenbrainz.ListenBrainz
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.SearchFilter
import com.drameto.data.model.SearchResult
import com.drameto.data.model.ShelfItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Up to 16 ListenBrainz recommendations resolved to YouTube Music songs and passed through the hidden list; empty if <4 survive.
internal suspend fun listenBrainzShelf(): List<HomeShelf> = coroutineScope {
    // With no linked account the function returns before fetching recommendations or starting any
    // search.
    if (ListenBrainz.account.value == null) return@coroutineScope emptyList()
    val picks = ListenBrainz.recommendations(limit = 16)
    // At most four searches run at once, and the remaining picks wait for a permit.
    val gate = Semaphore(4)
    val resolved = picks
        .map { pick ->
            async {
                // Search YouTube Music for "title artist" and take the first song hit; failures resolve to null.
                gate.withPermit {
                    // runCatching turns a failed search or parse into null, so one bad pick
                    // doesn't cancel the coroutineScope and its sibling searches.
                    runCatching {
                        val q = "${pick.title} ${pick.artist}"
                        InnertubeParser.parseSearchPage(Innertube.search(q, SearchFilter.SONGS.params), false)
                            .rows.firstNotNullOfOrNull { (it as? SearchResult.Track)?.song }
                    }.getOrNull()
                }
            }
        }
        .awaitAll()
        .filterNotNull()
        .distinctBy { it.videoId }
    // The hidden filter runs after deduplication, so the four-song threshold below counts only
    // songs that will actually be shown.
    val songs = LibraryStore.hidden.value.songs(resolved)
    if (songs.size < 4) return@coroutineScope emptyList()
    listOf(
        HomeShelf(
            title = "Recommended by ListenBrainz",
            items = songs.map {
                ShelfItem(
                    it.title,
                    it.artist,
                    it.thumbnailUrl,
                    it.videoId,
                    null,
                )
            },
            subtitle = "From your listens",
        ),
    )
}
