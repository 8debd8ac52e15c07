/*
 * Builds the daylist mix from play history: the current hour picks one of six parts of the day,
 * and only plays whose own hour falls in that part are scored. `build` drops hidden records,
 * scores each videoId by weekday match and recency, and keeps one sample record per song. It then
 * sums those scores into genres through the injected `genreOf`, names the mix from the top two
 * genres and the weekday, and orders the songs with the seeded `turned`. `partAt` applies the same
 * hour mapping on its own.
 */
package com.drameto.data.history

import com.drameto.data.library.HiddenList
import com.drameto.data.model.Song
import com.drameto.i18n.Tr
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random

/**
 * The daylist: the listening history sliced by **the time of day** (early morning, morning, afternoon,
 * evening, night, late night), with a title that names the current part by the genres played in it —
 * `Jazz and Blues, night`.
 *
 * Pure domain, so it works on just [PlayRecord]s; genre mapping is injected through `genreOf`.
 */
object Daylist {

    /** The shelf-row key of the daylist mix. */
    const val ID = "daylist"

    /** The six parts of the day, each with its title pattern and hour range. */
    enum class Part(val label: String, val hours: IntRange) {
        EARLY("{0} early morning", 5..7),
        MORNING("{0} morning", 8..11),
        AFTERNOON("{0} afternoon", 12..15),
        EVENING("{0} evening", 16..19),
        NIGHT("{0} night", 20..23),
        LATE("{0} late night", 0..4);

        companion object {
            /**
             * The ranges cover 0..23 with no gaps, so any HOUR_OF_DAY value matches exactly one
             * part; an hour outside that range makes `first` throw.
             */
            fun of(hour: Int) = entries.first { hour in it.hours }
        }
    }

    /** The part of the day a Unix-ms time lands in. */
    fun partAt(nowMs: Long, zone: TimeZone = TimeZone.getDefault()): Part =
        Part.of(Calendar.getInstance(zone).apply { timeInMillis = nowMs }[Calendar.HOUR_OF_DAY])

    /**
     * The daylist as of [nowMs], or null while fewer than [MIN_SONGS] distinct songs were played in
     * this part of the day.
     */
    fun build(
        allRecords: List<PlayRecord>,
        genreOf: (artist: String) -> String?,
        nowMs: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault(),
        hidden: HiddenList = HiddenList.EMPTY,
        locale: Locale = Locale.getDefault(),
    ): DailyMixes.Mix? {
        val records = hidden.records(allRecords)
        val cal = Calendar.getInstance(zone).apply { timeInMillis = nowMs }
        val part = Part.of(cal[Calendar.HOUR_OF_DAY])
        // A late-night play belongs to the evening that started it: count it with the previous weekday.
        val weekday = cal[Calendar.DAY_OF_WEEK]
        // This steps back one day in Calendar's 1..7 weekday numbering. For example, Sunday (1)
        // gives 6 % 7 + 1 = 7 (Saturday), and Monday (2) gives 7 % 7 + 1 = 1 (Sunday).
        val nightOf = if (part == Part.LATE) weekday.plus(5) % 7 + 1 else weekday
        // Day-of-year 45 gives year * 1000 + 45, a key that is unique for each calendar day; it
        // only feeds the shuffle seed.
        val dayKey = cal[Calendar.YEAR] * 1000 + cal[Calendar.DAY_OF_YEAR]

        val score = HashMap<String, Double>()
        val sample = HashMap<String, PlayRecord>()
        for (r in records) {
            // The loop reuses `cal`, which is only sound because part, weekday and dayKey were
            // read from it above.
            cal.timeInMillis = r.playedAt
            val p = Part.of(cal[Calendar.HOUR_OF_DAY])
            if (p != part) continue
            val day = cal[Calendar.DAY_OF_WEEK]
            val night = if (p == Part.LATE) (day + 5) % 7 + 1 else day
            // The same weekday counts double, and plays from the last 60 days count half again as much.
            val weight = (if (night == nightOf) 2.0 else 1.0) *
                if (nowMs - r.playedAt <= 60 * DAY) 1.5 else 1.0
            score[r.videoId] = (score[r.videoId] ?: 0.0) + weight
            // The first record met for each videoId supplies its artist and its Song.
            sample.putIfAbsent(r.videoId, r)
        }
        // This counts distinct songs, not plays, so seven songs played many times still yield
        // null.
        if (score.size < MIN_SONGS) return null

        // This part's top genres — the phrase the title names a mood by.
        val byScore = score.keys.sortedByDescending { score.getValue(it) }
        val genres = HashMap<String, Double>()
        for (id in byScore) {
            // A song with no main artist or no known genre is left out of the genre tally but
            // stays in the mix.
            val artist = Wrapped.mainArtist(sample.getValue(id).artist).takeIf { it.isNotBlank() } ?: continue
            val g = genreOf(artist) ?: continue
            genres[g] = (genres[g] ?: 0.0) + score.getValue(id)
        }
        // Equal genre scores keep HashMap iteration order.
        val top = genres.entries.sortedByDescending { it.value }.map { it.key }.take(2)

        // For a late-night mix this names the previous weekday, so 02:00 on a Saturday reads as
        // Friday's late night.
        val dayName = Calendar.getInstance(zone).apply { set(Calendar.DAY_OF_WEEK, nightOf) }
            .getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale).orEmpty()
        // `trim` removes the leading space a pattern leaves when the day name is empty.
        val time = Tr.f(part.label, dayName).trim()
        val title = when (top.size) {
            0 -> if (time.isNotEmpty()) time.replaceFirstChar { it.titlecase(locale) } else time
            1 -> Tr.f("{0}, {1}", top[0], time)
            else -> Tr.f("{0} and {1}, {2}", top[0], top[1], time)
        }

        // Ranked by score, shuffled within each third, seeded by the day and the part so the order
        // holds still until the part changes.
        val songs = turned(byScore.map { sample.getValue(it).toSong() }, seed = dayKey * 10 + part.ordinal)
            .take(MAX_SONGS)
        return DailyMixes.Mix(ID, title, "Your daylist \u00b7 it changes through the day", songs)
    }

    private fun turned(songs: List<Song>, seed: Int): List<Song> {
        val r = Random(seed)
        // The chunk size is the ceiling of size / 3: 10 songs give chunks of 4, 4 and 2. Each song
        // is shuffled only within its own chunk, and the same seed gives the same order.
        val third = ((songs.size + 2) / 3).coerceAtLeast(1)
        return songs.chunked(third).flatMap { it.shuffled(r) }
    }

    private const val DAY = 86_400_000L
    private const val MIN_SONGS = 8
    private const val MAX_SONGS = 40
}
