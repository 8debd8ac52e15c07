/*
 * Tests ArtistModel, CollectionModel and TableSort against the catalogue served after
 * StandIn.start(), which runs before each test. ArtistModel takes its fetch and play through a
 * Sources value, so a test can inject a failing fetch or capture play calls, then read model.state
 * after load. The CollectionModel tests cover a remote album, a remote playlist and a library
 * playlist that is created through LibraryStore, renamed and deleted. TableSort needs no network;
 * it is checked for its filter and its three-click sort cycle per column.
 */
package com.drameto.desktop.ui

import com.drameto.data.artistItems
import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.innertube.StandIn
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.Song
import com.drameto.desktop.play.PlayContext
import java.io.IOException
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The artist and collection pages' models and the song table's sort and find, against the catalogue stand-in. */
class ArtistCollectionPagesTest {
    /**
     * Runs before every test, so each model here can fetch from the catalogue.
     */
    @BeforeTest
    fun standIn() { StandIn.start() }

    /**
     * Browse id of the catalogue artist that has songs, releases and a signature.
     */
    private val aria = "UCstubAriaVale00000000001"

    @Test
    fun `an artist page loads its songs and releases and queues the whole catalogue`() = runBlocking {
        // Records every play call's songs and context, so the test can check the queue was sent
        // exactly once.
        val played = mutableListOf<Pair<List<Song>, PlayContext>>()
        // A Dispatchers.IO scope is passed because play finishes in the background; signatures are
        // turned off so the load does not look one up.
        val model = ArtistModel(aria,
            ArtistModel.Sources(play = { songs, _, ctx -> played += songs to ctx }, signaturesOn = { false }),
            CoroutineScope(Dispatchers.IO))
        model.load()
        val s = model.state.value
        assertEquals("Aria Vale", s.name)
        assertFalse(s.loading)
        assertNull(s.error)
        assertEquals("Glass Harbour", s.popular.first().title)
        // The albums shelf keeps only albums, and the single goes to its own shelf.
        assertEquals(listOf("Glass Harbour"), s.albumsOnly.map { it.title })
        assertEquals(listOf("Lanterns"), s.singles.map { it.title })
        assertTrue(s.fansAlsoLike.isNotEmpty())
        // "View all albums" opens the full discography behind the albums shelf, every page of it.
        assertEquals(listOf("Glass Harbour"), artistItems(s.albumsBrowseId!!, s.albumsParams!!).map { it.title })
        // The newest release leads the page.
        val latest = latestRelease(s)!!
        // The single dated 2025 wins over the album, which the album test below shows is from
        // 2023.
        assertEquals("Lanterns", latest.item.title)
        assertEquals(2025, latest.year)
        model.play(0)
        // Play waits (up to 4 s) for the full list, then queues it once, as the artist.
        repeat(50) { if (played.isEmpty()) Thread.sleep(100) }
        // single() fails if play queued more than once.
        val (queue, ctx) = played.single()
        // The queue holds no repeated video id.
        assertEquals(queue.size, queue.distinctBy { it.videoId }.size)
        assertEquals(PlayContext.Kind.ARTIST, ctx.kind)
        assertEquals(aria, ctx.browseId)
    }

    @Test
    fun `an unknown artist shows the error and stops loading`() = runBlocking {
        // An unknown id fails the load; no scope is given because nothing is played.
        val model = ArtistModel("UCnobody", ArtistModel.Sources(signaturesOn = { false }))
        model.load()
        assertEquals("Couldn't load this page", model.state.value.error)
        assertFalse(model.state.value.loading)
    }

    @Test
    fun `a failed artist load comes back through the page's retry with its shelves, fans and about`() = runBlocking {
        // Toggling down decides whether the injected fetch throws or parses the real browse result
        // for the id it gets.
        var down = true
        val model = ArtistModel(aria, ArtistModel.Sources(
            fetch = { if (down) throw IOException("offline") else InnertubeParser.parseArtistPage(Innertube.browse(it)) },
            signaturesOn = { false }))
        model.load()
        assertEquals("Couldn't load this page", model.state.value.error)
        down = false
        // The retry action reloads asynchronously, so the test polls for up to 5 s (50 × 100 ms)
        // for the error to clear.
        ArtistRetryAction(model)()
        repeat(50) { if (model.state.value.error != null) Thread.sleep(100) }
        val s = model.state.value
        assertNull(s.error)
        assertEquals(listOf("Videos"), s.more.map { it.title })
        assertEquals(listOf("Northbound Echo", "Kito Marlow", "Juniper Lane", "Mina Solace", "The Marigolds", "Felix Arden"), s.fansAlsoLike.map { it.title })
        assertEquals("3.4M monthly audience", s.sub)
        assertEquals("Aria Vale writes slow harbour songs with glass harmonies.", s.bio)
    }

    @Test
    fun `an album fills its tracks and shows more by the artist without itself`() = runBlocking {
        // songsOnly is off, so the album's tracks are taken as they are.
        val model = CollectionModel("MPREb_stubGlassHarbour", CollectionModel.Sources(songsOnly = { false }))
        model.load()
        val s = model.state.value
        assertEquals("Glass Harbour", s.title)
        assertEquals("Album", s.kind)
        assertEquals("2023", s.year)
        assertTrue(s.songs.isNotEmpty())
        // Every track gets the album's id and name filled in.
        assertTrue(s.songs.all { it.albumId != null && it.albumName != null })
        // The more-by shelf leaves out the album being viewed.
        assertTrue(s.moreBy.none { it.browseId == "MPREb_stubGlassHarbour" })
        assertTrue(s.moreBy.any { it.title == "Lanterns" })
    }

    @Test
    fun `a playlist loads its songs, and an own playlist comes from the library and renames`() = runBlocking {
        val remote = CollectionModel("VLPLstubFocusTones")
        remote.load()
        assertEquals("Focus Tones", remote.state.value.title)
        assertEquals("Playlist", remote.state.value.kind)
        // The remote playlist has four songs and is not marked as the user's own.
        assertEquals(4, remote.state.value.songs.size)
        assertFalse(remote.state.value.own)

        val first = remote.state.value.songs.first()
        // createPlaylist returns the id that CollectionModel then opens, so this page reads from
        // the library.
        val id = LibraryStore.createPlaylist("Road trip", first)
        val own = CollectionModel(id)
        own.load()
        assertTrue(own.state.value.own)
        assertEquals(listOf(first.videoId), own.state.value.songs.map { it.videoId })
        own.rename("Road trip 2")
        assertEquals("Road trip 2", own.state.value.title)
        // Deleting removes the playlist from LibraryStore, so the lookup by id returns null.
        own.delete()
        assertNull(LibraryStore.playlist(id))
    }

    @Test
    fun `the song table finds by title artist or album and cycles its sort`() {
        // Builds a Song with only an id, title, artist, album and length set.
        fun song(id: String, title: String, artist: String, album: String?, length: String?) =
            Song(id, title, artist, null, length, null, albumName = album)
        val songs = listOf(
            song("a", "Tidewater", "Aria Vale", "Glass Harbour", "3:07"),
            song("b", "Cold Signal", "Northbound Echo", "Cold Signal", "1:03:33"),
            song("c", "Sun Bureau", "Kito Marlow", null, null),
        )
        val sort = TableSort()
        // The filter matches the album Glass Harbour whatever the case of its letters, so only a
        // remains.
        sort.filter = "harbour"
        assertEquals(listOf("a"), sort.apply(songs).map { it.videoId })
        // A filter of spaces only counts as no filter, so all three songs come back below.
        sort.filter = "  "
        // The first click sorts ascending: 3:07 is 187 s and 1:03:33 is 3813 s, so the order is a,
        // b, then c with no length.
        sort.click(TableSort.By.LENGTH)
        // A missing length sorts last; an hour-long one after a three-minute one.
        assertEquals(listOf("a", "b", "c"), sort.apply(songs).map { it.videoId })
        // The second click reverses the order, which puts the song with no length first.
        sort.click(TableSort.By.LENGTH)
        assertEquals(listOf("c", "b", "a"), sort.apply(songs).map { it.videoId })
        // A third click clears the sort, leaving by null.
        sort.click(TableSort.By.LENGTH)
        assertNull(sort.by)
        // Sorting by the third column compares Cold Signal, Glass Harbour and, for c, its artist
        // Kito Marlow, which gives b, a, c.
        sort.click(TableSort.By.THIRD)
        // The third column sorts by album, or by artist where there is none.
        assertEquals(listOf("b", "a", "c"), sort.apply(songs).map { it.videoId })
    }
}
