/*
 * Matches a Spotify track to a playable YouTube Music song: a YouTube Music song search for the
 * title and main artist, then the first hit with the same title key, the same main artist as one
 * of the track's artists and a close length. exact (a pick that must be this very recording)
 * keeps the length within three seconds; otherwise ten seconds, and a missing length on either
 * side is let through.
 */
package com.drameto.data.spotify

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.SearchFilter
import com.drameto.data.model.SearchResult
import com.drameto.data.model.Song
import com.drameto.data.reco.Recommendations
import java.util.Locale
import kotlin.math.abs

/** Spotify tracks to YouTube Music songs. */
object PlaylistImport {

    /** The YouTube Music song for [track], or null when no hit is the same song. */
    suspend fun match(track: Spotify.Track, exact: Boolean = false): Song? {
        val artist = track.artists.firstOrNull()?.let(Recommendations::mainArtist).orEmpty()
        val hits = InnertubeParser.parseSearchPage(Innertube.search("${track.title} $artist".trim(), SearchFilter.SONGS.params))
            .rows.mapNotNull { (it as? SearchResult.Track)?.song ?: (it as? SearchResult.TopTrack)?.song }
        return hits.firstOrNull { matches(track, it, exact) }
    }

    internal fun matches(track: Spotify.Track, hit: Song, exact: Boolean): Boolean {
        if (hit.isVideo || key(hit.title) != key(track.title)) return false
        val hitArtist = key(Recommendations.mainArtist(hit.artist))
        if (track.artists.isNotEmpty() && track.artists.none { key(Recommendations.mainArtist(it)) == hitArtist }) return false
        val have = Recommendations.durationMs(hit.durationText)
        if (have <= 0 || track.durationMs <= 0) return !exact
        return abs(have - track.durationMs) <= if (exact) 3_000 else 10_000
    }

    /** "Don't Stop!" becomes "dontstop". */
    private fun key(s: String) = s.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
}
