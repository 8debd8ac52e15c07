/*
 * Turns play history into the labels, pages and time bounds the history and Replay screens use,
 * all worked out in a caller-given time zone. The day helpers share the private dayOf, which moves
 * a Calendar to local midnight and leaves it there. Labels come from comparing those midnights
 * against today's and yesterday's. Each public function makes its own Calendar, so no state is
 * shared between calls.
 */
package com.drameto.desktop.ui

import com.drameto.data.history.HistoryGroup
import com.drameto.data.history.PlayRecord
import com.drameto.data.history.PlaySource
import com.drameto.data.library.LibraryStore
import com.drameto.data.library.SmartPlaylists
import com.drameto.data.library.SmartRules
import com.drameto.data.library.SmartSort
import com.drameto.data.library.SmartSource
import com.drameto.data.library.SongRef
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Smart rules for the songs played most from the history over the last thirty
 * days, ordered by most played.
 */
val MOST_PLAYED_THIS_MONTH = SmartRules(SmartSource.HISTORY, 1, 30, sort = SmartSort.MOST_PLAYED, limit = 50)

/**
 * Groups plays by calendar day, newest first, each day labelled Today,
 * Yesterday or its full date.
 *
 * The clock and the zone are parameters so callers and tests can pin them.
 */
fun historyByDay(
    records: List<PlayRecord>,
    now: Long = System.currentTimeMillis(),
    zone: TimeZone = TimeZone.getDefault(),
): List<Pair<String, List<PlayRecord>>> {
    val cal = Calendar.getInstance(zone)
    // dayOf leaves cal at today's midnight. Stepping back one calendar day from there gives
    // yesterday's midnight even across a daylight-saving change, where subtracting 24 hours would
    // not.
    val today = dayOf(cal, now)
    cal.timeInMillis = today
    cal.add(Calendar.DAY_OF_YEAR, -1)
    val yesterday = cal.timeInMillis
    val date = SimpleDateFormat("EEEE d MMMM", Locale.ENGLISH).also { it.timeZone = zone }
    // Sorting comes before groupBy because groupBy keeps the order in which keys and items first
    // appear. Days therefore come out newest first, and the plays within each day are newest first
    // too.
    return records.sortedByDescending { it.playedAt }
        .groupBy { dayOf(cal, it.playedAt) }
        .map { (day, plays) ->
            val label = when (day) {
                today -> "Today"
                yesterday -> "Yesterday"
                else -> date.format(day)
            }
            label to plays
        }
}

/**
 * Label for the day starting at [dayStart]: Today, Yesterday, or a short date.
 */
fun historyDayLabel(
    dayStart: Long,
    now: Long = System.currentTimeMillis(),
    zone: TimeZone = TimeZone.getDefault(),
): String {
    val cal = Calendar.getInstance(zone).also { it.timeInMillis = now }
    // This relies on dayOf leaving cal at today's midnight, so the next step lands on yesterday's
    // midnight rather than this time yesterday.
    val today = dayOf(cal, now)
    cal.add(Calendar.DAY_OF_YEAR, -1)
    val yesterday = cal.timeInMillis
    // Only an exact midnight from the same zone matches. For example, 09:00 today gets the
    // formatted date, not Today.
    return when (dayStart) {
        today -> "Today"
        yesterday -> "Yesterday"
        else -> SimpleDateFormat("EEE, d MMM", Locale.ENGLISH)
            .also { it.timeZone = zone }
            .format(dayStart)
    }
}

/**
 * The page a group of plays leads to, or null when it has none: loose groups,
 * sources without an id, radios and single songs.
 */
fun HistoryGroup.page(): Page? {
    // Loose groups return null before the id is read, even when their source has one.
    val src = source.takeIf { !loose } ?: return null
    val id = src.id ?: return null
    return when (src.kind) {
        PlaySource.Kind.ALBUM -> when {
            // books are recorded as albums and filed under a "book:" prefix.
            id.startsWith("book:") -> Page.Book(id.removePrefix("book:"))
            else -> Page.Album(id)
        }
        PlaySource.Kind.PLAYLIST -> when {
            id == "liked" -> Page.LikedSongs
            id == "downloads" -> Page.Downloads
            id == "local" -> Page.LocalFiles
            // in-app episodes live on a sentinel id.
            id == "episodes:yours" -> Page.YourEpisodes
            // a smart playlist resolves from the local library, so it opens
            // its own page rather than a regular playlist.
            id.startsWith("smart-") || LibraryStore.smartPlaylist(id) != null ->
                Page.Smart(id)
            else -> when {
                // MPSP ids are shows, not playlists.
                id.startsWith("MPSP") -> Page.Show(id)
                else -> Page.Playlist(id)
            }
        }
        PlaySource.Kind.ARTIST -> Page.Artist(id)
        PlaySource.Kind.SHOW -> Page.Show(id)
        // a radio has no page; a song is the row itself.
        PlaySource.Kind.RADIO, PlaySource.Kind.SONG -> null
    }
}

/**
 * Where a replay period starts, as the earliest moment counted: the first of
 * the current month, or the first of January for a year.
 */
fun replaySince(
    period: ReplayPeriod,
    now: Long = System.currentTimeMillis(),
    zone: TimeZone = TimeZone.getDefault(),
): Long = Calendar.getInstance(zone).also { cal ->
    cal.timeInMillis = now
    // Only a year moves the month back; a month keeps its own. For example, 10:30 on 15 August
    // becomes midnight on 1 January for YEAR, or midnight on 1 August otherwise.
    if (period == ReplayPeriod.YEAR) cal[Calendar.MONTH] = Calendar.JANUARY
    cal[Calendar.DAY_OF_MONTH] = 1
    cal[Calendar.HOUR_OF_DAY] = 0
    cal[Calendar.MINUTE] = 0
    cal[Calendar.SECOND] = 0
    cal[Calendar.MILLISECOND] = 0
}.timeInMillis

/**
 * The years that have plays, newest first.
 */
fun wrappedYears(records: List<PlayRecord>, zone: TimeZone = TimeZone.getDefault()): List<Int> {
    val cal = Calendar.getInstance(zone)
    // One Calendar is reused for every record, each time reset to that play's instant. An empty
    // list gives no years.
    return records.map { it.playedAt.also(cal::setTimeInMillis); cal.get(Calendar.YEAR) }
        .distinct().sortedDescending()
}

/**
 * The span one Wrapped covers: from the start of [year] to its last
 * millisecond, or to [now] if the year is still in progress.
 */
fun wrappedSpan(
    year: Int,
    now: Long = System.currentTimeMillis(),
    zone: TimeZone = TimeZone.getDefault(),
): Pair<Long, Long> {
    // clear() zeroes the time fields; without it, start would keep the current time of day.
    val cal = Calendar.getInstance(zone).apply { clear(); set(year, Calendar.JANUARY, 1) }
    val start = cal.timeInMillis
    cal.add(Calendar.YEAR, 1)
    // The end is inclusive. For a past year it is one millisecond before the next 1 January. For a
    // year not yet begun, it falls before start.
    val end = minOf(now, cal.timeInMillis - 1)
    return start to end
}

/** The songs a rule set stands for at [now]. */
fun smartSongs(rules: SmartRules, facts: SmartPlaylists.Facts, now: Long = System.currentTimeMillis()): List<SongRef> =
    SmartPlaylists.songs(rules, facts, now)

/** Midnight of the day holding [t]. */
private fun dayOf(cal: Calendar, t: Long): Long {
    // This changes the caller's Calendar, and callers rely on it staying at the computed midnight.
    cal.timeInMillis = t
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.timeInMillis
}
