/*
 * Runs MusicRepository's search, artist, playlist and radio calls, and SongIdentity's title key,
 * after StandIn.start has run. It checks the ids, counts and row kinds that come back. Most
 * assertions cast rows to the SearchResult subtype they expect, so a row of the wrong kind fails
 * with a ClassCastException.
 */
package com.drameto.data

import com.drameto.data.innertube.StandIn
import com.drameto.data.model.BrowseType
import com.drameto.data.model.SearchFilter
import com.drameto.data.model.SearchResult
import com.drameto.data.model.Song
import com.drameto.data.reco.SongIdentity
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The catalogue jobs of MusicRepository against the YouTube Music stand-in. */
class MusicRepositoryTest {
    /**
     * Called before every test, so each test starts from the same StandIn.start call.
     */
    @BeforeTest
    fun standIn() { StandIn.start() }

    @Test
    fun `search answers each filter with its own kind of rows`() = runBlocking {
        val songs = MusicRepository.search("glass harbour", SearchFilter.SONGS)
        assertEquals("stubSong001", (songs.first() as SearchResult.Track).song.videoId)
        val videos = MusicRepository.search("glass harbour", SearchFilter.VIDEOS)
        // The cast is part of the check, since a non-Track row in the videos answer throws. The
        // isNotEmpty guard keeps all from passing on an empty list.
        assertTrue(videos.isNotEmpty() && videos.all { (it as SearchResult.Track).song.isVideo })
        // Collects the BrowseType of every row into a set. A one-element set therefore means every
        // row was of that kind, and any non-Browse row fails the cast.
        fun kinds(q: String, f: SearchFilter) = runBlocking { MusicRepository.search(q, f) }.map { (it as SearchResult.Browse).item.type }.toSet()
        assertEquals(setOf(BrowseType.ALBUM), kinds("glass harbour", SearchFilter.ALBUMS))
        assertEquals(setOf(BrowseType.ARTIST), kinds("kito", SearchFilter.ARTISTS))
        assertEquals(setOf(BrowseType.PLAYLIST), kinds("evening drive", SearchFilter.PLAYLISTS))
        // The mixed page leads with its top result.
        assertTrue(MusicRepository.search("cold signal", SearchFilter.ALL).first() is SearchResult.TopTrack)
    }

    @Test
    fun `an artist page brings its top songs, the link to all of them and its shelves`() = runBlocking {
        val page = MusicRepository.artist("UCstubNorthboundEcho00002")
        assertEquals("Northbound Echo", page.name)
        assertEquals(listOf("stubSong006", "stubSong007", "stubSong008"), page.songs.map { it.videoId })
        assertEquals("VLPLstubTop_0002", page.moreSongsBrowseId)
        // single() throws unless the Albums shelf holds exactly one card, so this also fixes that
        // shelf's size.
        assertTrue(page.sections.any { it.title == "Albums" && it.items.single().browseId == "MPREb_stubColdSignal" })
    }

    @Test
    fun `a playlist comes with the songs of all its pages`() = runBlocking {
        val list = MusicRepository.remotePlaylist("PLstubEveningDrive")
        assertEquals("Evening Drive", list.title)
        // The count of ten, together with the first and last ids, shows that the songs of every
        // page were joined in order.
        assertEquals(10, list.songs.size)
        assertEquals("stubSong006", list.songs.first().videoId)
        assertEquals("stubSong005", list.songs.last().videoId)
    }

    @Test
    fun `a song's radio starts with the song and brings each other song once`() = runBlocking {
        val queue = watchQueue("stubSong006")
        assertEquals("stubSong006", queue.first().videoId)
        // If the size matches the size after distinctBy on videoId, no song appears twice in the
        // radio queue.
        assertEquals(queue.size, queue.distinctBy { it.videoId }.size)
        assertTrue(queue.size > 5)
        // The seed's own music video is the same song, so it doesn't come back as "next".
        assertTrue(queue.none { it.videoId == "stubVideo02" })
    }

    @Test
    fun `a song named after its artist gets a title key and is kept once`() {
        // For this title and artist the key is a single copy of the name in lower case, with the
        // space and the repetition gone.
        assertEquals("badcompany", SongIdentity.titleKey("Bad Company - Bad Company", "Bad Company"))
        val song = Song("badcompany1", "Bad Company - Bad Company", "Bad Company")
        // The two songs differ only in videoId, so they share a title key and distinct keeps just
        // the first.
        assertEquals(listOf(song), SongIdentity.distinct(listOf(song, song.copy(videoId = "badcompany2"))))
    }
}
