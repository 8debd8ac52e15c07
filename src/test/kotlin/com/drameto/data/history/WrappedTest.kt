/*
 * Checks Wrapped.summarize, its counting helpers and History.replay against hand-built plays.
 * Everything is in UTC, so day and hour boundaries don't depend on the machine's zone. Each case
 * fixes the span and expects exact figures.
 */
package com.drameto.data.history

import java.util.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class WrappedTest {
    private val utc = TimeZone.getTimeZone("UTC")
    private val day = 86_400_000L
    private val hour = 3_600_000L
    // 2025-03-03 00:00 UTC, a Monday.
    private val d0 = 1_740_960_000_000L

    /**
     * Plays default to 200 s heard and a "3:20" length, which is also 200 s, so a default play is
     * heard in full.
     */
    private fun play(
        id: String, title: String, artist: String, at: Long, heard: Long = 200_000L,
        artistId: String? = null, album: String? = null, podcast: Boolean = false,
    ) = PlayRecord(
        id, title, artist, "https://img/$id", "3:20", album, at, heard,
        artistId = artistId, podcast = podcast,
    )

    @Test
    fun `a year of plays sums into the wrapped figures`() {
        val plays = listOf(
            play("v1", "Song A", "Ana feat. Bo", d0 + 9 * hour, artistId = "UCana", album = "First"),
            // The music video of the same song counts as the same song.
            play("v1video", "Song A", "Ana", d0 + 10 * hour, album = "First"),
            play("v1", "Song A", "Ana", d0 + 11 * hour, artistId = "UCana", album = "First"),
            play("v2", "Song B", "Cy", d0 + day + 9 * hour),
            play("v3", "Song C", "Ana", d0 + 2 * day + 9 * hour, heard = 400_000L, album = "First"),
            // A skip (under 30 s) adds minutes but no play; a podcast adds nothing.
            play("v4", "Skipped", "Dee", d0 + 5 * day + 9 * hour, heard = 5_000L),
            play("p1", "Episode", "Show", d0 + 5 * day + 20 * hour, heard = 3_600_000L, podcast = true),
            // Outside the span.
            play("v5", "Old", "Ed", d0 - 400 * day),
        )
        // The span is ten days from d0, so the play 400 days earlier adds nothing.
        val w = Wrapped.summarize(plays, d0, d0 + 10 * day, utc)

        assertEquals(false, w.isEmpty)
        // Four 200 s plays, plus 400 s, plus the 5 s skip, make 1,205,000 ms; the podcast is
        // excluded. Integer division by 60,000 gives 20 minutes.
        assertEquals((4 * 200_000L + 400_000L + 5_000L) / 60_000L, w.minutes)
        // Song A and its video count as one song, plus Song B and Song C; the skip adds no song.
        assertEquals(3, w.songs)
        // Ana with and without an id is one artist; Dee's skip doesn't count.
        assertEquals(2, w.artists)
        // Counted plays fall on d0, d0+1 and d0+2. Day 5 holds only a skip and a podcast, so the
        // streak is 3.
        assertEquals(3, w.streakDays)
        // Three counted plays start at 09:00 (v1, v2, v3), against one each at 10:00 and 11:00.
        assertEquals(9, w.peakHour)
        assertEquals("Early bird", w.clock.title)
        assertEquals(listOf("Song A", "Song C", "Song B"), w.topSongs.map { it.title })
        assertEquals(3, w.topSongs[0].plays)
        assertEquals("Ana", w.topArtists[0].title)
        // Ana's four plays are the three of Song A, including the "Ana feat. Bo" credit, plus Song
        // C.
        assertEquals(4, w.topArtists[0].plays)
        assertEquals("First", w.topAlbum?.title)
        assertEquals("Song A", w.onRepeat?.title)
        assertEquals(3, w.onRepeat?.plays)
        // d0 holds three counted plays, more than any other day.
        assertEquals(d0, w.busiestDayMs)
        assertEquals("Song A", w.first?.title)
    }

    @Test
    fun `a span without counted plays is empty and has no highlights`() {
        // The only play was heard for 1 s, under the 30 s mark, so nothing counts.
        val w = Wrapped.summarize(listOf(play("v", "S", "A", d0, heard = 1_000L)), d0, d0 + day, utc)
        assertTrue(w.isEmpty)
        assertNull(w.onRepeat)
        assertNull(w.first)
        assertNull(w.topAlbum)
    }

    @Test
    fun `a play without a heard time counts its full length`() {
        // A fromAccount play with zero heard time still counts, and is credited its full "3:20",
        // which is 200,000 ms.
        val fromAccount = play("v", "S", "A", d0, heard = 0L).copy(fromAccount = true)
        assertTrue(Wrapped.counts(fromAccount))
        assertEquals(200_000L, Wrapped.listenedMs(fromAccount))
    }

    @Test
    fun `history replay ranks top artists by their lead credit`() {
        val plays = listOf(
            play("a1", "One", "Ana, Bo", d0 + hour),
            play("a2", "Two", "Ana & Cy", d0 + 2 * hour),
            play("b1", "Three", "Bo", d0 + 3 * hour),
            play("b2", "Four", "Bo x Ana", d0 + 4 * hour),
            play("a3", "Five", "Ana ft. Dee", d0 + 5 * hour),
            play("c1", "Skip", "Cy", d0 + 6 * hour, heard = 2_000L),
        )
        val r = History.replay(plays, d0)
        assertEquals(5, r.totalPlays)
        // Ana leads One, Two and Five; Bo leads Three and Four. Cy's only play is a 2 s skip, so
        // there are 5 plays and 2 artists.
        assertEquals(listOf("Ana" to 3, "Bo" to 2), r.topArtists.map { it.title to it.plays })
        assertEquals(2, r.artistCount)
    }
}
