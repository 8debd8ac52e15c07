/*
 * The year-in-review ("Wrapped") figures built from play records, and the small rules the history
 * pages share: which play counts, how long it was heard, which plays are the same song and who the
 * main artist is. Everything is computed from the records, the span and the time zone.
 */
package com.drameto.data.history

import com.drameto.data.library.HiddenList
import com.drameto.data.model.durationMillis
import java.util.Calendar
import java.util.TimeZone

/**
 * Listening figures for a span of history.
 */
object Wrapped {

    /** A play counts when at least this much of it was heard (or its heard time is unknown). */
    private const val COUNTS_MS = 30_000L
    private const val MINUTE_MS = 60_000L
    private const val TOP = 25

    /** The first (lead) artist of a credit line: "A, B", "A & B", "A feat. B", "A ft. B", "A x B"
     *  all give "A" (the rule hiding uses, [HiddenList.mainArtist]). */
    fun mainArtist(artist: String): String = HiddenList.mainArtist(artist)

    /** The time [r] was heard; a play with no heard time recorded (0) counts as its full length. */
    fun listenedMs(r: PlayRecord): Long =
        if (r.listenedMs > 0) r.listenedMs else r.durationText.durationMillis()

    /** Whether [r] counts as a play of a song: music, heard for 30 s or more, or of unknown length
     *  heard (rows from the account carry no heard time). */
    fun counts(r: PlayRecord): Boolean =
        !r.podcast && (r.listenedMs >= COUNTS_MS || r.listenedMs == 0L)

    /** Plays of the same song share this key: the title and main artist, case and spacing folded,
     *  so the music video and the album version of a track count as one song. */
    fun songKey(r: PlayRecord): String =
        fold(r.title) + "\u0000" + fold(mainArtist(r.artist))

    private fun fold(s: String): String = s.trim().lowercase().replace(Regex("""\s+"""), " ")

    /**
     * Artist identity across [records]: a play keys to its artist id, and a play without one takes
     * the id another play with the same main-artist name carries; otherwise it keys to the name.
     */
    class Artists(records: List<PlayRecord>) {
        private val idByName: Map<String, String> = HashMap<String, String>().also { m ->
            for (r in records) {
                val id = r.artistId?.takeIf { it.isNotBlank() } ?: continue
                val name = fold(mainArtist(r.artist))
                if (name.isNotEmpty()) m.putIfAbsent(name, id)
            }
        }

        /** The artist key of [r]; blank when the play has neither an id nor a name. */
        fun key(r: PlayRecord): String {
            r.artistId?.takeIf { it.isNotBlank() }?.let { return it }
            val name = fold(mainArtist(r.artist))
            if (name.isEmpty()) return ""
            return idByName[name] ?: "name:$name"
        }

        /** The name to show for one artist's [plays]: the spelling used most, first seen on a tie. */
        fun name(plays: List<PlayRecord>): String =
            plays.map { mainArtist(it.artist) }.filter { it.isNotBlank() }
                .groupingBy { it }.eachCount()
                .maxByOrNull { it.value }?.key.orEmpty()
    }

    /** One line of a summary: a song, album, artist or play. */
    data class Item(
        val title: String,
        val subtitle: String,
        val thumbnailUrl: String?,
        val plays: Int = 0,
        val minutes: Long = 0,
    )

    /** When the listening happened: a name for the time of day most minutes fell in, and a line. */
    data class Clock(val title: String, val line: String)

    /**
     * The figures of one span. Minutes count every music play; songs, artists, tops, streaks and
     * highlights count only plays that [counts] accepts.
     *
     * @param streakDays the longest run of consecutive days with a play
     * @param peakHour the local hour (0-23) with the most minutes
     * @param onRepeat the song played most times in one day, when that is twice or more
     * @param busiestDayMs the local midnight of the day with the most minutes
     * @param first the first song played in the span
     */
    data class Summary(
        val isEmpty: Boolean,
        val minutes: Long,
        val songs: Int,
        val artists: Int,
        val streakDays: Int,
        val clock: Clock,
        val peakHour: Int,
        val topAlbum: Item?,
        val onRepeat: Item?,
        val busiestDayMs: Long?,
        val busiestDayMinutes: Long,
        val first: Item?,
        val topSongs: List<Item>,
        val topArtists: List<Item>,
    )

    /** Times of day by their first hour; a peak hour falls in the last one that starts at or before it. */
    private val PARTS = listOf(
        0 to Clock("Night owl", "Most of your listening happened after midnight"),
        5 to Clock("Early bird", "Most of your listening happened in the morning"),
        12 to Clock("Afternoon listener", "Most of your listening happened in the afternoon"),
        18 to Clock("Evening listener", "Most of your listening happened in the evening"),
        22 to Clock("Night owl", "Most of your listening happened late at night"),
    )

    /**
     * Summarizes the music plays of [records] made from [from] to [to] (both inclusive). Records
     * outside the span only help tell artists apart.
     */
    fun summarize(
        records: List<PlayRecord>,
        from: Long,
        to: Long,
        zone: TimeZone = TimeZone.getDefault(),
    ): Summary {
        val window = records.filter { it.playedAt in from..to && !it.podcast }
        val played = window.filter { counts(it) }
        val artists = Artists(records)
        val cal = Calendar.getInstance(zone)
        fun dayStart(t: Long): Long {
            cal.timeInMillis = t
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            return cal.timeInMillis
        }

        val hours = LongArray(24)
        window.forEach { r ->
            cal.timeInMillis = r.playedAt
            hours[cal.get(Calendar.HOUR_OF_DAY)] += listenedMs(r)
        }
        // The first hour wins a tie, so an empty span reads 0.
        val peakHour = hours.indices.maxByOrNull { hours[it] } ?: 0
        val byDay = window.groupBy { dayStart(it.playedAt) }.mapValues { (_, p) -> p.sumOf { listenedMs(it) } }
        val busiest = byDay.maxByOrNull { it.value }

        fun minutes(plays: List<PlayRecord>) = plays.sumOf { listenedMs(it) } / MINUTE_MS
        val order = compareByDescending<Item> { it.plays }.thenByDescending { it.minutes }

        val topSongs = played.groupBy { songKey(it) }.values.map { p ->
            val r = p.first()
            Item(r.title, r.artist, r.thumbnailUrl, p.size, minutes(p))
        }.sortedWith(order).take(TOP)
        val topArtists = played.groupBy { artists.key(it) }.filterKeys { it.isNotBlank() }.values.map { p ->
            Item(artists.name(p), "", p.first().thumbnailUrl, p.size, minutes(p))
        }.sortedWith(order).take(TOP)
        val topAlbum = played.filter { !it.albumName.isNullOrBlank() }
            .groupBy { fold(it.albumName!!) + "\u0000" + artists.key(it) }.values
            .map { p -> Item(p.first().albumName!!.trim(), p.first().artist, p.first().thumbnailUrl, p.size, minutes(p)) }
            .maxWithOrNull(compareBy<Item> { it.minutes }.thenBy { it.plays })
        val onRepeat = played.groupBy { dayStart(it.playedAt) to songKey(it) }.values
            .maxWithOrNull(compareBy<List<PlayRecord>> { it.size }.thenBy { p -> -p.minOf { it.playedAt } })
            ?.takeIf { it.size >= 2 }
            ?.let { p -> Item(p.first().title, p.first().artist, p.first().thumbnailUrl, p.size, minutes(p)) }
        val first = played.minByOrNull { it.playedAt }?.let { Item(it.title, it.artist, it.thumbnailUrl) }

        return Summary(
            isEmpty = played.isEmpty(),
            minutes = window.sumOf { listenedMs(it) } / MINUTE_MS,
            songs = played.distinctBy { songKey(it) }.size,
            artists = played.map { artists.key(it) }.filter { it.isNotBlank() }.distinct().size,
            streakDays = longestStreak(played.map { dayStart(it.playedAt) }.toSortedSet().toList(), zone),
            clock = PARTS.last { it.first <= peakHour }.second,
            peakHour = peakHour,
            topAlbum = topAlbum,
            onRepeat = onRepeat,
            busiestDayMs = busiest?.key,
            busiestDayMinutes = (busiest?.value ?: 0L) / MINUTE_MS,
            first = first,
            topSongs = topSongs,
            topArtists = topArtists,
        )
    }

    /** The longest run of consecutive local days among the sorted day starts [days]. */
    private fun longestStreak(days: List<Long>, zone: TimeZone): Int {
        if (days.isEmpty()) return 0
        val cal = Calendar.getInstance(zone)
        var best = 1
        var run = 1
        for (i in 1 until days.size) {
            // The next calendar day, found through the calendar so a daylight-saving day of 23 or
            // 25 hours still follows on.
            cal.timeInMillis = days[i - 1]
            cal.add(Calendar.DAY_OF_MONTH, 1)
            run = if (cal.timeInMillis == days[i]) run + 1 else 1
            if (run > best) best = run
        }
        return best
    }
}
