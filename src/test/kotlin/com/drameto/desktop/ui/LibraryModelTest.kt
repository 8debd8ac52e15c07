/*
 * Builds the library list through LibraryModel from fixed Sources, and each filter() call rebuilds
 * state.value.items. The expected order is liked songs first, then own playlists with the newest
 * created first, then saved and followed entries by latest play.
 */
package com.drameto.desktop.ui

import com.drameto.data.history.CollectionPlay
import com.drameto.data.library.LocalPlaylist
import com.drameto.data.library.SavedList
import com.drameto.data.releases.NewReleases
import kotlin.test.Test
import kotlin.test.assertEquals

/** Your Library's list through LibraryModel: pinned entries, own playlists, then the rest by last play. */
class LibraryModelTest {
    private fun model() = LibraryModel(
        LibraryModel.Sources(
            liked = { 1 },
            playlists = { listOf(LocalPlaylist("own1", "Road trip", emptyList(), createdAt = 10), LocalPlaylist("own2", "Focus", emptyList(), createdAt = 20)) },
            saved = { listOf(SavedList("MPREb_album", "An album", "Album • Someone", savedAt = 5), SavedList("VLPLsaved", "A playlist", savedAt = 6)) },
            followed = { listOf(NewReleases.Followed("UCartist", "An artist", followedAt = 1)) },
            plays = { listOf(CollectionPlay("MPREb_album", "An album", playedAt = listOf(100, 300)), CollectionPlay("UCartist", "An artist", playedAt = listOf(200))) },
            history = { emptyList() },
            episodes = { 0 }, savedChapters = { 0 }, shows = { emptyList() }, showPlays = { emptyMap() },
            downloaded = { emptySet() }, downloadedLists = { emptyList() }, smart = { emptyList() }, localFiles = { null },
        ),
    )

    @Test
    fun `the library lists liked songs, own playlists, then the rest newest played first, and a filter narrows it`() {
        val model = model()
        model.filter(LibraryFilter.ALL)
        // own2 (created at 20) comes before own1 (at 10); the album, last played at 300, comes
        // before the artist at 200; the saved playlist has no plays and comes last.
        assertEquals(
            listOf("liked", "own2", "own1", "MPREb_album", "UCartist", "VLPLsaved"),
            model.state.value.items.map { it.id },
        )
        // With one liked song, the subtitle uses the singular.
        assertEquals("Playlist · 1 song", model.state.value.items.first().sub)
        // The album's saved subtitle "Album • Someone" is shown with "·" as the separator.
        assertEquals("Album · Someone", model.state.value.items[3].sub)

        // The albums filter keeps only the saved album.
        model.filter(LibraryFilter.ALBUMS)
        assertEquals(listOf("MPREb_album"), model.state.value.items.map { it.id })
        model.filter(LibraryFilter.ARTISTS)
        // The artist entry opens the artist's page.
        assertEquals(listOf(Page.Artist("UCartist")), model.state.value.items.map { it.page })
    }
}
