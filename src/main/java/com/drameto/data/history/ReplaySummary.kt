package com.drameto.data.history

/** A recap of a listening window. */
data class ReplaySummary(
    val totalPlays: Int,
    val listenedMs: Long,
    val songCount: Int,
    val artistCount: Int,
    /** Distinct albums in the window. */
    val albumCount: Int = 0,
    val topSongs: List<TopEntry>,
    val topArtists: List<TopEntry>,
    val topAlbums: List<TopEntry>,
    /** Plays per hour-of-day; defaults to 24 zeros. */
    val byHour: List<Long> = List(24) { 0L },
    /** Plays per day-of-week; defaults to 7 zeros. */
    val byWeekday: List<Long> = List(7) { 0L },
    /** How many distinct days in the window had at least one play. */
    val activeDays: Int = 0,
    /** The busiest day in the window, or null. */
    val biggestDay: Pair<Long, Long>? = null,
)
