/*
 * Builds up to three retitled home shelves from the artist behind a history entry, giving an empty
 * list when the song, artist id or page is missing or fails.
 */
package com.drameto.data

import com.drameto.data.history.TopEntry
import com.drameto.data.model.HomeShelf
import com.drameto.i18n.Tr
import java.util.concurrent.CancellationException

/** "Because you like {artist}" shelves from the artist page of the [TopEntry]'s song. */
suspend fun artistShelves(entry: TopEntry): List<HomeShelf> = try {
    val song = entry.song ?: return emptyList()
    val artistId = MusicRepository.artistIdFor(song) ?: return emptyList()

    val page = MusicRepository.personalArtistPage(artistId)
    val artistName = page.name ?: entry.title
    // Shelves with any item lacking a browseId are skipped.
    page.sections.filter { shelf -> shelf.items.isNotEmpty() && shelf.items.all { it.browseId != null } }
        .take(3).map { shelf -> shelf.copy(title = Tr.f("Because you like {0}", artistName)) }
} catch (e: Exception) {
    // Cancellation is rethrown so it still propagates instead of becoming an empty result.
    if (e is CancellationException) throw e
    emptyList()
}
