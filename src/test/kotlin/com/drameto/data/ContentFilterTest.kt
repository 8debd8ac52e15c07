/*
 * Checks ContentFilter against the library's hideExplicit setting. With it on, songs, home
 * shelves, search results and artist pages lose their explicit entries, and a shelf left with no
 * cards is dropped. With it off, the lists come back as the very objects passed in.
 */
package com.drameto.data

import com.drameto.data.model.ArtistPage
import com.drameto.data.model.BrowseItem
import com.drameto.data.model.BrowseType
import com.drameto.data.model.HomeShelf
import com.drameto.data.model.SearchResult
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class ContentFilterTest {
    private val clean = Song("c", "Clean", "Ana", isExplicit = false)
    private val rude = Song("r", "Rude", "Ana", isExplicit = true)
    /**
     * isExplicit is left at its default, and the first test expects this song to be kept.
     */
    private val unknown = Song("u", "Unknown", "Ana")
    private val rudeCard = ShelfItem("Rude", "Song • Ana", videoId = "r", explicit = true)
    /**
     * This card sets no explicit flag, so it stays when hideExplicit is on.
     */
    private val cleanCard = ShelfItem("Clean", "Album • Ana", browseId = "MPREc")

    /**
     * This writes the shared AppSettings library settings, so reset turns the flag off again after
     * each test.
     */
    private fun hideExplicit(on: Boolean) = AppSettings.updateLibrary { it.copy(hideExplicit = on) }

    /**
     * Runs after every test, so a test that turns hideExplicit on cannot change what later tests
     * see.
     */
    @AfterTest
    fun reset() = hideExplicit(false)

    @Test
    fun `with hide explicit on, explicit songs, cards and results are left out`() {
        hideExplicit(true)
        // A song whose explicitness is unknown stays.
        assertEquals(listOf(clean, unknown), ContentFilter.songs(listOf(clean, rude, unknown)))
        val shelves = ContentFilter.shelves(
            listOf(HomeShelf("Mixed", listOf(rudeCard, cleanCard)), HomeShelf("Only rude", listOf(rudeCard))),
        )
        // The mixed shelf keeps only its clean card, and the shelf that held only rudeCard is
        // removed entirely.
        assertEquals(listOf(HomeShelf("Mixed", listOf(cleanCard))), shelves)
        val album = BrowseItem("Rude album", "Album", null, "MPREr", BrowseType.ALBUM, explicit = true)
        val results = listOf(SearchResult.TopTrack(rude), SearchResult.Track(clean), SearchResult.Browse(album))
        // The TopTrack wraps the explicit song and the Browse row wraps an explicit album, so both
        // go and only the clean Track is left.
        assertEquals(listOf<SearchResult>(SearchResult.Track(clean)), ContentFilter.results(results))
        val page = ContentFilter.artist(
            ArtistPage(name = "Ana", songs = listOf(rude, clean), sections = listOf(HomeShelf("Singles", listOf(rudeCard)))),
        )
        assertEquals(listOf(clean), page.songs)
        // The Singles shelf held only rudeCard, so the filtered artist page keeps no sections at
        // all.
        assertEquals(emptyList(), page.sections)
    }

    @Test
    fun `with hide explicit off, everything passes unchanged`() {
        hideExplicit(false)
        val songs = listOf(clean, rude)
        // assertSame rather than assertEquals: with the filter off, the input list itself is
        // returned and not a copy.
        assertSame(songs, ContentFilter.songs(songs))
        val shelves = listOf(HomeShelf("Only rude", listOf(rudeCard)))
        assertSame(shelves, ContentFilter.shelves(shelves))
    }
}
