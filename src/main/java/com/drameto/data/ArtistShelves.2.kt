/*
 * Builds the home screen's artist shelves: an optional "Your top artists" shelf from the
 * repository, then shelves for up to two of the most-played artists in recent history. The artist
 * shelves are loaded concurrently in the caller's scope.
 */
package com.drameto.data

import com.drameto.data.history.History
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.ShelfItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.artistShelves(): List<HomeShelf> {
    // Listening history of the last 30 days
    val since = System.currentTimeMillis() - 2_592_000_000L
    val hidden = LibraryStore.hidden.value
    // Hidden artists are removed before taking two, so the next most-played artist takes a hidden
    // one's place.
    val top = History.replay(History.records.value, since).topArtists
        .filterNot { hidden.hidesArtist(it.title) }
        .take(2)
    val personal = MusicRepository.personalArtists()
    val topShelf = if (personal.isEmpty()) {
        emptyList()
    } else {
        listOf(
            HomeShelf(
                title = "Your top artists",
                items = personal.map { artist ->
                    ShelfItem(
                        artist.name,
                        "From your listening",
                        artist.thumbnailUrl,
                        null,
                        artist.browseId,
                    )
                },
            ),
        )
    }
    // awaitAll keeps the order of the history ranking and rethrows the first failure.
    return topShelf + top.map { async { artistShelves(it) } }.awaitAll().flatten()
}
