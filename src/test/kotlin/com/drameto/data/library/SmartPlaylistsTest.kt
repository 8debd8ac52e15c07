/*
 * Checks SmartPlaylists.songs for each source and sort against hand-built facts and a fixed now,
 * so day windows count back from now in whole days. Each case expects an exact id order.
 */
package com.drameto.data.library

import com.drameto.data.download.DownloadEntry
import com.drameto.data.download.DownloadState
import com.drameto.data.history.PlayRecord
import kotlin.test.Test
import kotlin.test.assertEquals

class SmartPlaylistsTest {
    private val day = 86_400_000L
    private val now = 1_750_000_000_000L

    private fun ref(id: String, title: String = id, artist: String = "Ana") = SongRef(id, title, artist)
    /**
     * Each play is heard for 120 s and sits a whole number of days before now.
     */
    private fun play(id: String, daysAgo: Int, artist: String = "Ana") =
        PlayRecord(id, id, artist, playedAt = now - daysAgo * day, listenedMs = 120_000L)

    @Test
    fun `most played this month counts only the plays inside the window`() {
        val history = listOf(
            play("a", 1), play("a", 2),
            play("b", 3), play("b", 4), play("b", 40), play("b", 50), play("b", 60),
            play("c", 5),
            play("old", 100),
        )
        // "liked-only" appears only in likes, so the HISTORY source leaves it out.
        val facts = SmartPlaylists.Facts(history, liked = listOf(ref("liked-only")), downloads = emptyMap())
        val rules = SmartRules(SmartSource.HISTORY, 1, 30, sort = SmartSort.MOST_PLAYED, limit = 50)
        // a and b tie on two plays this month; a was played more recently.
        assertEquals(listOf("a", "b", "c"), SmartPlaylists.songs(rules, facts, now).map { it.videoId })
    }

    @Test
    fun `forgotten likes put never-played songs first and leave out recent ones`() {
        val facts = SmartPlaylists.Facts(
            history = listOf(play("recent", 3), play("long-ago", 200)),
            liked = listOf(ref("recent"), ref("long-ago"), ref("never")),
            downloads = emptyMap(),
        )
        // "recent", played 3 days ago, falls inside 90 days and is dropped. "never" comes before
        // "long-ago", last played 200 days ago.
        val rules = SmartRules(SmartSource.LIKED, notPlayedForDays = 90, sort = SmartSort.LONGEST_UNPLAYED)
        assertEquals(listOf("never", "long-ago"), SmartPlaylists.songs(rules, facts, now).map { it.videoId })
    }

    @Test
    fun `downloads source takes finished downloads only, sorted by artist then title`() {
        fun entry(r: SongRef, state: DownloadState) = DownloadEntry(r, state, addedAt = now - day)
        val facts = SmartPlaylists.Facts(
            history = emptyList(),
            liked = emptyList(),
            downloads = mapOf(
                "z" to entry(ref("z", "Zed", "bo"), DownloadState.DONE),
                "y" to entry(ref("y", "Why", "Ana"), DownloadState.DONE),
                "x" to entry(ref("x", "Ex", "Bo"), DownloadState.DONE),
                "q" to entry(ref("q", "Queued", "Ana"), DownloadState.QUEUED),
            ),
        )
        val rules = SmartRules(SmartSource.DOWNLOADS, sort = SmartSort.ARTIST, limit = null)
        // The QUEUED entry is dropped. The finished ones come out with artists in the order Ana,
        // Bo, bo.
        assertEquals(listOf("y", "x", "z"), SmartPlaylists.songs(rules, facts, now).map { it.videoId })
    }

    @Test
    fun `a shuffle is the same all day and changes the next day`() {
        val facts = SmartPlaylists.Facts(
            history = (1..30).map { play("s$it", 1) }, liked = emptyList(), downloads = emptyMap(),
        )
        // Thirty distinct songs, capped at ten. The same pick comes back a second later and a
        // different one a day later, so the order follows the day, not the moment.
        val rules = SmartRules(SmartSource.HISTORY, sort = SmartSort.SHUFFLE, limit = 10)
        val morning = SmartPlaylists.songs(rules, facts, now)
        assertEquals(10, morning.size)
        assertEquals(morning, SmartPlaylists.songs(rules, facts, now + 1_000L))
        assertEquals(false, morning == SmartPlaylists.songs(rules, facts, now + day))
    }
}
