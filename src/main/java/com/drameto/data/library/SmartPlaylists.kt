/*
 * Builds smart playlists on device by merging play history, liked songs, finished downloads and
 * local playlists into one record per song, then filtering, sorting and trimming those records by
 * a SmartRules value. songs() first fills a map of Known records keyed by videoId, then narrows it
 * to the rule's source pool, applies the rule filters, sorts and applies the limit. The presets
 * list supplies named starting rules.
 */
package com.drameto.data.library

import com.drameto.data.download.DownloadEntry
import com.drameto.data.download.DownloadState
import com.drameto.data.history.PlayRecord
import java.util.Random

/**
 * Smart playlists, computed from play history, likes, downloads and the
 * user's own playlists by rules evaluated on device.
 *
 * Play-count metrics use time-windowed history ("most played this month")
 * when the rule carries a window, and all-time counts otherwise.
 */
object SmartPlaylists {

    // ---- Built-in starting points ----

    val presets: List<Pair<String, SmartRules>> = listOf(
        "On repeat" to SmartRules(
            from = SmartSource.HISTORY, minPlays = 3, playedWithinDays = 30,
            sort = SmartSort.MOST_PLAYED, limit = 50,
        ),
        "Forgotten favourites" to SmartRules(
            from = SmartSource.LIKED, notPlayedForDays = 90,
            sort = SmartSort.LONGEST_UNPLAYED, limit = 50,
        ),
        "New to you" to SmartRules(
            from = SmartSource.HISTORY, newWithinDays = 30,
            sort = SmartSort.NEWEST, limit = 100,
        ),
        "All-time top 100" to SmartRules(
            from = SmartSource.HISTORY, sort = SmartSort.MOST_PLAYED, limit = 100,
        ),
        "Lossless on this phone" to SmartRules(
            from = SmartSource.DOWNLOADS, losslessOnly = true,
            sort = SmartSort.ARTIST, limit = null,
        ),
    )

    /** Everything the rule engine reads. */
    data class Facts(
        val history: List<PlayRecord>,
        val liked: List<SongRef>,
        val downloads: Map<String, DownloadEntry>,
        val playlists: List<LocalPlaylist> = emptyList(),
    )

    /**
     * Per-song accumulator filled during one songs() call and discarded when it returns.
     */
    private class Known(val ref: SongRef) {
        var plays: Int = 0          // all-time
        var recentPlays: Int = 0    // plays inside the rule's window (or all-time when window-less)
        var lastPlayed: Long = 0L   // 0 = never
        // Long.MAX_VALUE means no history play or finished download has given this song a
        // timestamp yet.
        var firstSeen: Long = Long.MAX_VALUE
    }

    /**
     * now sets every day-based cutoff and, with seed, the shuffle order, so equal inputs and the
     * same day give the same list.
     */
    fun songs(
        rules: SmartRules,
        facts: Facts,
        now: Long = System.currentTimeMillis(),
        seed: Long = 0L,
    ): List<SongRef> {
        val known = LinkedHashMap<String, Known>()
        // The first ref stored for a videoId is kept, so history metadata wins over liked,
        // download or playlist copies that come later.
        fun know(ref: SongRef): Known = known.getOrPut(ref.videoId) { Known(ref.copy(setVideoId = null)) }

        // With playedWithinDays = 30, windowStart is now minus 2,592,000,000 ms, and only plays at
        // or after it raise recentPlays.
        val windowStart = rules.playedWithinDays?.let { now - it * DAY_MS }
        for (record in facts.history) {
            val k = know(
                SongRef(
                    record.videoId, record.title, record.artist, record.thumbnailUrl,
                    record.durationText, record.albumName, record.explicit,
                ),
            )
            // Every history record counts as one play, so duplicate records for the same moment
            // are counted twice.
            k.plays++
            if (windowStart == null || record.playedAt >= windowStart) k.recentPlays++
            if (record.playedAt > k.lastPlayed) k.lastPlayed = record.playedAt
            if (record.playedAt < k.firstSeen) k.firstSeen = record.playedAt
        }
        val likedIds = facts.liked.mapTo(HashSet()) { it.videoId }
        facts.liked.forEach { know(it) }
        // Only finished downloads count toward the DOWNLOADS source, downloadedOnly and
        // losslessOnly.
        val done = facts.downloads.filterValues { it.state == DownloadState.DONE }
        done.forEach { (id, entry) ->
            val k = known.getOrPut(id) { Known(entry.song.copy(setVideoId = null)) }
            // A download's addedAt can make a song count as new even if it was never played.
            if (entry.addedAt < k.firstSeen) k.firstSeen = entry.addedAt
        }
        facts.playlists.forEach { playlist -> playlist.songs.forEach { know(it) } }

        val pool = known.values.filter { k ->
            when (rules.from) {
                SmartSource.EVERYTHING -> true
                SmartSource.HISTORY -> k.plays > 0
                SmartSource.LIKED -> k.ref.videoId in likedIds
                SmartSource.DOWNLOADS -> k.ref.videoId in done
            }
        }

        val artistNeedle = rules.artist.trim().lowercase()
        val filtered = pool.filter { k ->
            val id = k.ref.videoId
            (rules.minPlays <= 0 || k.recentPlays >= rules.minPlays) &&
                // window-only rules ("played this week") also mean "at all"
                (rules.playedWithinDays == null || rules.minPlays > 0 || k.recentPlays > 0) &&
                (rules.notPlayedForDays == null ||
                    k.lastPlayed < now - rules.notPlayedForDays * DAY_MS) &&
                (rules.newWithinDays == null ||
                    (k.firstSeen != Long.MAX_VALUE && k.firstSeen >= now - rules.newWithinDays * DAY_MS)) &&
                (!rules.likedOnly || id in likedIds) &&
                (!rules.downloadedOnly || id in done) &&
                (!rules.losslessOnly || done[id]?.bits != null) &&
                (artistNeedle.isEmpty() || k.ref.artist.lowercase().contains(artistNeedle))
        }

        val sorted = when (rules.sort) {
            SmartSort.MOST_PLAYED -> filtered.sortedWith(
                compareByDescending<Known> { it.recentPlays }.thenByDescending { it.lastPlayed },
            )
            SmartSort.RECENTLY_PLAYED -> filtered.sortedByDescending { it.lastPlayed }
            // Never-played songs (lastPlayed 0) come first.
            SmartSort.LONGEST_UNPLAYED -> filtered.sortedBy { it.lastPlayed }
            SmartSort.NEWEST -> filtered.sortedByDescending {
                // Songs with no timestamp are mapped to Long.MIN_VALUE so they sort last.
                if (it.firstSeen == Long.MAX_VALUE) Long.MIN_VALUE else it.firstSeen
            }
            SmartSort.TITLE -> filtered.sortedBy { it.ref.title.lowercase() }
            SmartSort.ARTIST -> filtered.sortedWith(
                compareBy<Known> { it.ref.artist.lowercase() }.thenBy { it.ref.title.lowercase() },
            )
            // Sorting by id first makes the input order stable, so the same seed on the same day
            // gives the same shuffle, and the order changes when the day changes.
            SmartSort.SHUFFLE -> filtered.sortedBy { it.ref.videoId }
                .shuffled(Random(seed xor (now / DAY_MS)))
        }
        val refs = sorted.map { it.ref }
        // A null, zero or negative limit returns every matching song.
        return rules.limit?.takeIf { it > 0 }?.let { refs.take(it) } ?: refs
    }

    private const val DAY_MS = 86_400_000L
}
