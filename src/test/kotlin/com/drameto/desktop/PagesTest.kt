/*
 * Checks the desktop page loaders against what StandIn serves. It covers the home feed and its
 * continuation, the moods list and one mood's shelves, the explore shelves, a search and an
 * album's rows. It also covers a playlist whose songs must be gathered from all its pages, read
 * through both fetchCollection and Pages.songsOf.
 */
package com.drameto.desktop

import com.drameto.data.innertube.StandIn
import com.drameto.desktop.ui.fetchCollection
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The desktop's home, moods, explore, search and list data against the YouTube Music stand-in. */
class PagesTest {
    /**
     * Runs before every test, so each Pages call below is answered by what StandIn.start() has set
     * up.
     */
    @BeforeTest
    fun standIn() { StandIn.start() }

    @Test
    fun `the home feed walks its continuation pages past the first`() = runBlocking {
        val first = Pages.home()
        // A non-null next means the first page carries a continuation for moreHome to follow.
        assertTrue(first.next != null)
        val more = Pages.moreHome()
        // moreHome must bring shelves, and none whose title was already on the first page. The
        // last shelf must be Sunny side, and no title may repeat, so a continuation read twice
        // fails here.
        assertTrue(more.isNotEmpty() && more.none { shelf -> first.any { it.title == shelf.title } })
        assertEquals("Sunny side", more.last().title)
        assertEquals(more.size, more.distinctBy { it.title }.size)
    }

    @Test
    fun `moods and genres open their own shelves`() = runBlocking {
        val moods = Pages.moods()
        assertEquals(listOf("Chill", "Focus", "Feel good", "Pop", "Electronic"), moods.map { it.title })
        val chill = Pages.moodShelves(moods.first())
        assertEquals(listOf("Chill playlists", "Chill songs"), chill.map { it.title })
        // browseId is nullable, so an item without one fails, since null == true is false.
        assertTrue(chill.first().items.all { it.browseId?.startsWith("VL") == true })
    }

    @Test
    fun `explore brings new releases and the charts`() = runBlocking {
        val titles = Pages.moreForHome().map { it.title }
        assertTrue("New albums & singles" in titles)
        assertTrue("Top songs" in titles)
        assertTrue("Top artists" in titles)
    }

    @Test
    fun `search finds songs by title and artist`() = runBlocking {
        val songs = Pages.search("kito marlow")
        assertEquals(4, songs.size)
        assertTrue(songs.all { it.artist == "Kito Marlow" && it.durationText != null })
    }

    @Test
    fun `an album's songs keep the album's rows in order`() = runBlocking {
        val songs = Pages.songsOf("MPREb_stubSunBureau")
        assertEquals(listOf("Sun Bureau", "Paper Kites", "Golden Hour Office", "Lemonade Weather"), songs.map { it.title })
        // songs[2] is Golden Hour Office; isExplicit is nullable, so it must be exactly true.
        assertTrue(songs[2].isExplicit == true)
    }

    @Test
    fun `a playlist's page and its play bring the songs of all its pages`() = runBlocking {
        // Both the collection page and Pages.songsOf must return all 10 songs, so each must follow
        // the playlist's later pages.
        assertEquals(10, fetchCollection("VLPLstubEveningDrive").songs.size)
        assertEquals(10, Pages.songsOf("VLPLstubEveningDrive").size)
    }
}
