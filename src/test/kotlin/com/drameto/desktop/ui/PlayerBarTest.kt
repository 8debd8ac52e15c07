/*
 * Tests the player bar's episode helpers and the seek rail's lyric preview by calling them on
 * plain values and on the shared Player and Podcasts state. localEpisode decides from a song which
 * episode controls it gets. onSpeed writes Player.episodeSpeed, which the next localEpisode call
 * reads back.
 */
package com.drameto.desktop.ui

import com.drameto.data.lyrics.LyricLine
import com.drameto.data.lyrics.Lyrics
import com.drameto.data.model.Song
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.LyricsState
import com.drameto.desktop.Player
import com.drameto.desktop.seekPreviewLine
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The local player bar's episode controls and its seek rail's lyric preview. */
class PlayerBarTest {
    @Test
    fun `an episode gets a speed that steps up, a live station no speed, a song neither`() {
        // Registers the episode with Podcasts first, so that localEpisode returns an entry for a
        // song with the same id.
        Podcasts.starting(PodcastEpisode("epBar00001x", "Episode", "Show"))
        val episode = localEpisode(Song("epBar00001x", "Episode", "Show"))!!
        assertEquals(false, episode.live)
        val before = episode.speed!!
        // One step should move the speed to nextSpeed of the old value and store it on Player,
        // where a fresh localEpisode call finds it.
        episode.onSpeed()
        assertEquals(nextSpeed(before), Player.episodeSpeed)
        assertEquals(Player.episodeSpeed, localEpisode(Song("epBar00001x", "Episode", "Show"))!!.speed)

        // An id with the radio: prefix gets an entry marked live with no speed. A plain song id
        // gets no entry at all.
        val station = localEpisode(Song("radio:bar-station", "Station", "Radio"))!!
        assertTrue(station.live)
        assertNull(station.speed)
        assertNull(localEpisode(Song("songBar0001", "Song", "Artist")))
        // The skips stay inside the episode.
        assertEquals(0L, remoteEpisodeStep(5_000, -15_000, 60_000))
        // Both bounds hold: 5 000 − 15 000 would be −10 000 and is clamped to 0, and 50 000 + 15
        // 000 would be 65 000 and is clamped to the 60 000 length.
        assertEquals(60_000L, remoteEpisodeStep(50_000, 15_000, 60_000))
    }

    @Test
    fun `hovering the rail previews the line sung there, shifted by the offset`() {
        // Lines start at 0, 4 000 and 8 000 ms, and each lasts 4 000 ms.
        val lines = listOf(0L, 4_000L, 8_000L).map { LyricLine(it, it + 4_000, "line at $it", emptyList(), false) }
        val found = LyricsState.Found(Lyrics.Synced(lines, "LRCLIB"))
        assertEquals("line at 4000", seekPreviewLine(found, 5_000, 0))
        // The offset shifts the position: 5 000 + 3 000 = 8 000, which is the start of the last
        // line.
        assertEquals("line at 8000", seekPreviewLine(found, 5_000, 3_000))
        // Plain lyrics carry no timing, so there is no line to preview.
        assertNull(seekPreviewLine(LyricsState.Found(Lyrics.Plain("words", "LRCLIB")), 5_000, 0))
    }
}
