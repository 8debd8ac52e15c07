/*
 * Checks the plain helpers behind the now-playing side panel by calling them directly, without
 * composing any UI. The tests drive shared, process-wide singletons (StandIn, PlayQueue, Player),
 * so the artist test starts StandIn before it resolves anything. The queue test resets PlayQueue
 * at both ends because other tests read the same queue. The other tests call remoteQueueParts,
 * lyricWindow, nerdStatsLines and pageOf with hand-built inputs and compare what they return.
 */
package com.drameto.desktop.ui

import com.drameto.data.connect.ConnectDevice
import com.drameto.data.connect.DeviceKind
import com.drameto.data.connect.UpNext
import com.drameto.data.innertube.StandIn
import com.drameto.data.library.SongRef
import com.drameto.data.lyrics.LyricLine
import com.drameto.data.model.QueueTier
import com.drameto.data.model.Song
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext
import com.drameto.desktop.play.PlayQueue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** The logic behind the right panel's cards: about, lyric preview, up next, remote queue, stats. */
class NowPlayingPanelsTest {
    /**
     * The title is built from the id, so song("U") gets the title "Song U". The artist has a
     * default, so only tests that check it pass one.
     */
    private fun song(id: String, artist: String = "Artist") = Song(id, "Song $id", artist)

    @Test
    fun `the about card finds the artist of a song that carries no artist id`() = runBlocking {
        StandIn.start()
        val song = song("stubSong002", "Aria Vale")
        // Takes the first name that artistNames splits out of the artist string. With a single
        // artist, that is the whole string.
        val name = song.artist.artistNames().first()
        // The song has no artist id, so resolveArtistId must find one from the name. Its result
        // can be null, which is why the !! below comes only after this assertion.
        val id = resolveArtistId(song, name)
        assertEquals("UCstubAriaVale00000000001", id)
        assertEquals("Aria Vale", loadArtistPage(id!!)?.name)
        // Not an episode and no MPSP id: there is no show to load.
        assertNull(loadPodcastShow(song))
    }

    @Test
    fun `up next lists hand-added songs, then the list, then autoplay, after the current one`() {
        PlayQueue.reset()
        // Plays the three-song list from index 1, so B is current and C is the only list entry
        // after it.
        PlayQueue.play(listOf("A", "B", "C").map { song(it) }, 1, null)
        PlayQueue.appendAutoplay(listOf(song("R")))
        // Autoplay is appended before the hand-added song, yet the expected order puts U first. So
        // addToQueue has to place its song ahead of both the rest of the list and autoplay.
        PlayQueue.addToQueue(listOf(song("U")))
        // Int.MAX_VALUE asks nextInQueue for every entry after the current one, in the order U, C,
        // R.
        assertEquals(listOf("U", "C", "R"), nextInQueue(Int.MAX_VALUE).map { it.song.videoId })
        // The side card shows the two entries after the cursor, as Player reads them.
        assertEquals(listOf("U", "C"), (1..2).mapNotNull { Player.entry(Player.cursor.value + it) }.map { it.song.videoId })
        PlayQueue.reset()
    }

    @Test
    fun `a remote queue splits by tier with absolute indexes, untiered rows counting as the list`() {
        val refs = listOf("a", "b", "c", "d").map { SongRef(it, "T$it", "X", null) }
        // The queue starts at absolute index 5, so refs a..d get indexes 5..8. Tier USER puts a
        // (5) in added, AUTOPLAY puts b in auto, CONTEXT puts c (7) in the list, and d (8) has no
        // tier, so it is counted with the list too.
        val device = ConnectDevice("d1", "Phone", DeviceKind.PHONE, isThis = false, reachable = true, state = null,
            upNext = UpNext(5, refs, listOf(QueueTier.USER, QueueTier.AUTOPLAY, QueueTier.CONTEXT)))
        val (added, from, auto) = remoteQueueParts(device)
        assertEquals(listOf(5), added.map { it.index })
        assertEquals(listOf(7, 8), from.map { it.index })
        assertEquals(listOf("b"), auto.map { it.song.videoId })
        // A device with no upNext gives three empty parts.
        assertEquals(Triple(emptyList(), emptyList(), emptyList()), remoteQueueParts(device.copy(upNext = null)))
    }

    @Test
    fun `the lyric preview lights the last line started, none before the first`() {
        // Three lines start at 0, 5 000 and 9 000 ms, and each lasts 3 000 ms.
        val lines = listOf(0L, 5_000L, 9_000L).map { LyricLine(it, it + 3_000, "at $it", emptyList(), false) }
        // At 6 000 ms, the lines starting at 0 and 5 000 have begun, so the last of them, index 1,
        // is lit.
        assertEquals(1, lyricWindow(lines, 6_000, 0).first)
        // With the first line dropped, the list starts at 5 000, so at 1 000 no line has started
        // and the index is -1.
        assertEquals(-1, lyricWindow(lines.drop(1), 1_000, 0).first)
    }

    @Test
    fun `stats for nerds prints the rate once in kHz and a signed loudness`() {
        val q = Player.Quality("YouTube Music", "Opus", 160, null, 44_100, false)
        // nerdStatsLines returns label-value pairs, and toMap lets the test look each row up by
        // its label.
        val rows = nerdStatsLines(q, null, -3.5, true).toMap()
        // The rate goes in as 44 100 Hz and must come back formatted once as kHz.
        assertEquals("44.1 kHz", rows["Sample rate"])
        assertEquals("\u22123.5 dB", rows["Loudness"])
        assertEquals("Windows default", rows["Output"])
    }

    @Test
    fun `playing from a list links to its page, other contexts to none`() {
        // An album context with an id links to Page.Album for that id. The same context without an
        // id links to nothing.
        assertEquals(Page.Album("MPREb_x"), pageOf(PlayContext("Glass Harbour", "MPREb_x", PlayContext.Kind.ALBUM)))
        assertNull(pageOf(PlayContext("Glass Harbour", null, PlayContext.Kind.ALBUM)))
    }
}
