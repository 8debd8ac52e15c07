/*
 * Checks HistoryGroups.build with historyDayLabel, the mapping from a HistoryGroup to a Page, and
 * History.replay with replaySince. Records are built around today's local noon, so noon minus two
 * hours is still today and noon minus one day is yesterday whatever time the test runs.
 */
package com.drameto.desktop.ui

import com.drameto.data.history.History
import com.drameto.data.history.HistoryGroup
import com.drameto.data.history.HistoryGroups
import com.drameto.data.history.PlayRecord
import com.drameto.data.history.PlaySource
import java.util.Calendar
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The History and Replay pages' figures, worked out as the pages do. */
class HistoryPagesTest {
    /**
     * One hour in milliseconds; day is 24 of them.
     */
    private val hour = 3_600_000L
    private val day = 24 * hour

    // Today at noon, local time.
    private val noon = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Every play lasts 3:00 and counts 180000 ms listened, which the replay total below adds up.
     */
    private fun play(id: String, at: Long, artist: String = "Ana", source: PlaySource? = null, podcast: Boolean = false) =
        PlayRecord(id, "Song $id", artist, durationText = "3:00", playedAt = at, listenedMs = 180_000L, source = source, podcast = podcast)

    @Test
    fun `history groups plays by day, newest first, labelled today and yesterday`() {
        // a and b share this album source, so they can form one group.
        val album = PlaySource(PlaySource.Kind.ALBUM, "MPREb_x", "First")
        val records = listOf(
            play("a", noon - 2 * hour, source = album),
            // Played right after, so in the same listening session.
            play("b", noon - 2 * hour + 4 * 60_000L, source = album),
            play("c", noon - day),
            play("d", noon - 3 * day),
        )
        // The plays fall on three days, today (a, b), yesterday (c) and three days ago (d), listed
        // newest first.
        val days = HistoryGroups.build(records)
        val labels = days.map { historyDayLabel(it.dayStart, noon) }
        assertEquals("Today", labels[0])
        assertEquals("Yesterday", labels[1])
        assertEquals(3, labels.size)
        // Today's two plays from one album are one group that opens the album.
        val today = days[0].groups.single()
        // The ids are sorted because the order inside the group is not checked.
        assertEquals(listOf("a", "b"), today.plays.map { it.videoId }.sorted())
        assertEquals(Page.Album("MPREb_x"), today.page())
    }

    @Test
    fun `a history group opens the page its source names`() {
        // Builds a one-play group with the given source kind and id.
        fun group(kind: PlaySource.Kind, id: String?) = HistoryGroup(PlaySource(kind, id), listOf(play("x", noon)), false)
        // An album id with the book: prefix opens a Book page without the prefix.
        assertEquals(Page.Book("abc"), group(PlaySource.Kind.ALBUM, "book:abc").page())
        // The playlist ids liked, episodes:yours, MPSP-prefixed and smart- each open their own
        // page.
        assertEquals(Page.LikedSongs, group(PlaySource.Kind.PLAYLIST, "liked").page())
        assertEquals(Page.YourEpisodes, group(PlaySource.Kind.PLAYLIST, "episodes:yours").page())
        assertEquals(Page.Show("MPSPPL1"), group(PlaySource.Kind.PLAYLIST, "MPSPPL1").page())
        assertEquals(Page.Smart("smart-1"), group(PlaySource.Kind.PLAYLIST, "smart-1").page())
        // A radio, a song, a missing source or a missing id gives no page.
        assertNull(group(PlaySource.Kind.RADIO, "RDx").page())
        assertNull(group(PlaySource.Kind.SONG, "v1").page())
        assertNull(HistoryGroup(null, listOf(play("x", noon)), false).page())
        assertNull(group(PlaySource.Kind.ARTIST, null).page())
    }

    @Test
    fun `replay counts this month's music and ranks the songs`() {
        val since = replaySince(ReplayPeriod.MONTH, noon)
        val records = listOf(
            play("a", since + hour), play("a", since + 2 * hour), play("a", since + 3 * hour),
            play("b", since + 4 * hour, artist = "Bo"),
            // A podcast and a play before the month count for nothing.
            play("p", since + 5 * hour, podcast = true),
            play("old", since - day),
        )
        val summary = History.replay(records, since)
        // a three times and b once count; the podcast and the play before since do not.
        assertEquals(4, summary.totalPlays)
        assertEquals(2, summary.songCount)
        assertEquals("Song a", summary.topSongs.first().title)
        assertEquals(3, summary.topSongs.first().plays)
        // Four counted plays of 180000 ms each make 720000 ms, which is 12 minutes.
        assertEquals(12 * 60_000L, summary.listenedMs)
        // The year starts at 1 January, no later than the month.
        val year = replaySince(ReplayPeriod.YEAR, noon)
        assertEquals(1, Calendar.getInstance().apply { timeInMillis = year }.get(Calendar.DAY_OF_YEAR))
        assertEquals(1, Calendar.getInstance().apply { timeInMillis = since }.get(Calendar.DAY_OF_MONTH))
    }
}
