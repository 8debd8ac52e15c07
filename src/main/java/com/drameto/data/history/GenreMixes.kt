/*
 * Builds genre-themed mixes and a genre-to-songs map from play history. Both drop hidden records
 * first, group the remaining plays by the genre of each play's main artist, and rank genres by
 * total plays. A genre is kept only if it has at least MIN_SONGS distinct songs and MIN_ARTISTS
 * distinct artists. build then shuffles each genre's songs with a seed that changes daily, and
 * favourites keeps plain play-count order.
 */
package com.drameto.data.history

import com.drameto.data.library.HiddenList
import com.drameto.data.model.Song
import com.drameto.i18n.Tr
import java.util.Calendar
import java.util.TimeZone
import kotlin.random.Random

/**
 * Genre-themed mixes built from the genre that [build]'s `genreOf` gives for a
 * play's main artist ([Wrapped.mainArtist]). A track counts as its main
 * artist's genre; plays whose main artist is blank or has no genre are left out.
 */
object GenreMixes {

    private const val MIN_SONGS = 8
    private const val MIN_ARTISTS = 2
    private const val MAX_SONGS = 40
    private const val MAX_MIXES = 8

    fun build(
        allRecords: List<PlayRecord>,
        genreOf: (String) -> String?,
        nowMs: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault(),
        hidden: HiddenList = HiddenList.EMPTY,
    ): List<DailyMixes.Mix> {
        // Hidden content must not feed the mixes (exclude at the source).
        val records = hidden.records(allRecords)
        val cal = Calendar.getInstance(zone).apply { timeInMillis = nowMs }
        // Day of year is at most 366, so year * 1000 gives each calendar day in zone a distinct
        // key. The mix order stays stable until local midnight.
        val today = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)

        // Plays with a blank main artist or a null genre fall under the null key, which mapNotNull
        // drops.
        return records.groupBy { r ->
            Wrapped.mainArtist(r.artist).takeIf { it.isNotBlank() }?.let { genreOf(it) }
        }.mapNotNull { (genre, plays) -> genre?.let { it to plays } }
            .sortedByDescending { it.second.size }
            .mapNotNull { (genre, plays) ->
                val topArtists = plays.groupBy { Wrapped.mainArtist(it.artist) }
                    .toList().sortedByDescending { it.second.size }.map { it.first }
                // Songs are deduplicated by videoId and ranked by play count. The first record in
                // each group stands for the song.
                val songs = plays.groupBy { it.videoId }.values
                    .sortedByDescending { it.size }.map { it.first().toSong() }
                // Adding genre.hashCode() to the seed makes each genre shuffle differently on the
                // same day. take(MAX_SONGS) runs after banding, so a cut trims the bottom band.
                if (songs.size < MIN_SONGS || topArtists.size < MIN_ARTISTS) null
                else DailyMixes.Mix(
                    id = "genre:${genre.lowercase()}",
                    title = Tr.f("{0} Mix", genre),
                    subtitle = topArtists.take(3).joinToString(", "),
                    songs = dailyOrder(songs, today + genre.hashCode()).take(MAX_SONGS),
                )
            }.take(MAX_MIXES)
    }

    /**
     * Songs grouped by their genre, most played first and not shuffled. Same
     * grouping ([Wrapped.mainArtist] + [genreOf]) and thresholds as [build] so
     * it doesn't contradict the mixes.
     */
    fun favourites(
        allRecords: List<PlayRecord>,
        genreOf: (String) -> String?,
        hidden: HiddenList = HiddenList.EMPTY,
    ): LinkedHashMap<String, List<Song>> {
        val out = LinkedHashMap<String, List<Song>>()
        hidden.records(allRecords).groupBy { r ->
            Wrapped.mainArtist(r.artist).takeIf { it.isNotBlank() }?.let { genreOf(it) }
        }.mapNotNull { (g, plays) -> g?.let { it to plays } }
            .sortedByDescending { it.second.size }
            .forEach { (genre, plays) ->
                val artists = plays.map { Wrapped.mainArtist(it.artist) }.toHashSet()
                val songs = plays.groupBy { it.videoId }.values.sortedByDescending { it.size }
                    .map { it.first().toSong() }
                // Uses the same thresholds as build, but the result is not capped at MAX_MIXES.
                if (songs.size >= MIN_SONGS && artists.size >= MIN_ARTISTS) out[genre] = songs
            }
        return out
    }

    /*
     * Songs split into three bands (TOP · MIDDLE · BOTTOM by play rank), then
     * shuffled WITHIN each band, deterministic for the same seed and inputs.
     */
    private fun dailyOrder(songs: List<Song>, seed: Int): List<Song> {
        val r = Random(seed)
        // This is the ceiling of size / 3; for example, 10 songs give bands of 4, 4 and 2. On an
        // empty list the value would be 0, which chunked rejects, so it is raised to 1.
        val third = ((songs.size + 2) / 3).coerceAtLeast(1)
        // One Random is consumed band by band, so the same seed and list always give the same
        // order.
        return songs.chunked(third).flatMap { band -> band.shuffled(r) }
    }
}
