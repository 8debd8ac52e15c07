package com.drameto.desktop.play

import com.drameto.data.model.QueueTier
import com.drameto.data.model.Song
import com.drameto.desktop.Player
import kotlin.random.Random
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The queue rules the player's controls rest on. */
class PlayQueueTest {
    private fun song(id: String) = Song(id, "Song $id", "Artist")
    private val abcd = listOf("A", "B", "C", "D").map(::song)
    private fun ids() = PlayQueue.songs.value.map { it.videoId }
    private fun uid(id: String) = PlayQueue.entries.value.first { it.song.videoId == id }.uid

    @BeforeTest
    fun setUp() = PlayQueue.reset()

    @Test
    fun `songs added by hand come next, play-next before add-to-queue, and survive a new list`() {
        PlayQueue.play(abcd, 0, null)
        PlayQueue.addToQueue(listOf(song("U1")))
        PlayQueue.playNext(listOf(song("N")))
        PlayQueue.addToQueue(listOf(song("U2")))
        assertEquals(listOf("A", "N", "U1", "U2", "B", "C", "D"), ids())
        assertEquals(QueueTier.USER, PlayQueue.entries.value[1].tier)
        PlayQueue.play(listOf("X", "Y", "Z").map(::song), 1, null)
        assertEquals(listOf("X", "Y", "N", "U1", "U2", "Z"), ids())
        assertEquals(1, PlayQueue.index.value)
    }

    @Test
    fun `only songs after the current one move or go, and the index follows removals`() {
        PlayQueue.play(abcd, 1, null)
        PlayQueue.move(uid("D"), uid("C"))
        assertEquals(listOf("A", "B", "D", "C"), ids())
        PlayQueue.move(uid("A"), null)
        PlayQueue.move(uid("D"), uid("A"))
        assertEquals(listOf("A", "B", "C", "D"), ids(), "A is behind: D goes to the end")
        PlayQueue.remove(uid("B"))
        assertEquals(4, ids().size, "the current song stays")
        PlayQueue.remove(uid("A"))
        assertEquals(listOf("B", "C", "D"), ids())
        assertEquals("B", PlayQueue.current?.song?.videoId)
    }

    @Test
    fun `at the end, repeat off stops, repeat all starts over without autoplay songs, repeat one holds`() {
        PlayQueue.play(abcd.take(2), 1, null)
        PlayQueue.appendAutoplay(listOf(song("R")))
        assertTrue(PlayQueue.next())
        assertFalse(PlayQueue.next(), "repeat off: nothing after the last song")
        PlayQueue.cycleRepeat()
        assertEquals(Player.Repeat.ALL, PlayQueue.repeat.value)
        assertTrue(PlayQueue.next())
        assertEquals(listOf("A", "B"), ids())
        assertEquals(0, PlayQueue.index.value)
        PlayQueue.cycleRepeat()
        assertTrue(PlayQueue.next(auto = true))
        assertEquals(0, PlayQueue.index.value, "repeat one stays when the song ends")
        assertTrue(PlayQueue.next())
        assertEquals(1, PlayQueue.index.value, "but a skip moves on")
    }

    @Test
    fun `previous goes back only in the first three seconds`() {
        PlayQueue.play(abcd, 2, null)
        assertFalse(PlayQueue.previous(3_001))
        assertTrue(PlayQueue.previous(2_000))
        assertEquals(1, PlayQueue.index.value)
    }

    @Test
    fun `shuffle off puts the list back in its order, hand-added songs keep their places`() {
        val many = (1..12).map { song("S$it") }
        PlayQueue.play(many, 0, null)
        PlayQueue.addToQueue(listOf(song("U")))
        PlayQueue.setShuffle(true)
        assertEquals("S1", PlayQueue.current?.song?.videoId)
        assertEquals("U", ids()[1])
        PlayQueue.setShuffle(false)
        assertEquals(listOf("S1", "U") + (2..12).map { "S$it" }, ids())
    }

    @Test
    fun `shuffle play queues every song, led by the random one`() {
        PlayQueue.playShuffled(abcd, null, object : Random() {
            override fun nextBits(bitCount: Int) = 0
            override fun nextInt(until: Int) = until - 1
        })
        assertEquals("D", PlayQueue.current?.song?.videoId)
        assertEquals(listOf("A", "B", "C", "D"), ids().sorted())
        assertEquals(0, PlayQueue.index.value)
    }
}
