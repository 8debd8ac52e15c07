package com.drameto.desktop.play

import com.drameto.data.model.QueueTier
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Autoplay keeps the queue from running dry. */
class DesktopAutoplayTest {
    private fun song(id: String) = Song(id.padEnd(11, '0'), "Song $id", "Artist $id")

    @BeforeTest
    fun setUp() {
        PlayQueue.reset()
        DesktopAutoplay.resetForTests()
        DesktopAutoplay.picks = { seed -> (1..4).map { song("${seed.videoId.take(2)}r$it") } }
        DesktopAutoplay.rank = { it }
        AppSettings.updatePlayback { it.copy(autoplay = true, noRepeatInSession = false) }
    }

    @AfterTest
    fun tearDown() = DesktopAutoplay.resetForTests()

    @Test
    fun `at the end of the queue autoplay adds recommended songs, and switching it off drops them`() {
        PlayQueue.play(listOf(song("a"), song("b")), 1, null)
        val added = runBlocking { DesktopAutoplay.extend() }
        assertTrue(added > 0)
        val tail = PlayQueue.entries.value.drop(2)
        assertEquals(added, tail.size)
        assertTrue(tail.all { it.tier == QueueTier.AUTOPLAY })
        assertTrue(tail.none { it.song.videoId == song("a").videoId || it.song.videoId == song("b").videoId })
        DesktopAutoplay.setOn(false)
        assertEquals(2, PlayQueue.entries.value.size)
    }

    @Test
    fun `autoplay tops up a one-song queue from the song's radio`() {
        com.drameto.data.innertube.StandIn.start()
        DesktopAutoplay.resetForTests()
        val seed = Song("stubSong010", "Paper Kites", "Kito Marlow")
        PlayQueue.play(listOf(seed), 0, null)
        val added = runBlocking { DesktopAutoplay.extend() }
        assertTrue(added > 0, "added $added")
        val tail = PlayQueue.entries.value.drop(1)
        assertTrue(tail.all { it.tier == QueueTier.AUTOPLAY && it.song.videoId != seed.videoId })
    }
}
