/*
 * JioSaavn's picks after a song: the other songs JioSaavn's search finds for the seed's artist
 * (desktop JioSaavn.search), the seed itself left out, as plain Spotify.Track values that
 * Recommendations then matches on YouTube Music.
 */
package com.drameto.data.reco

import com.drameto.data.spotify.Spotify
import com.drameto.desktop.JioSaavn
import java.util.Locale

/** JioSaavn as a recommendation engine. */
object JioSaavnRadio {

    /** Songs by [artist] on JioSaavn other than [title], in JioSaavn's order. */
    suspend fun radio(title: String, artist: String): List<Spotify.Track> {
        fun key(s: String) = s.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
        return JioSaavn.search(artist)
            .filter { key(it.title) != key(title) }
            .distinctBy { key(it.title) }
            .map { t ->
                Spotify.Track(
                    t.title,
                    t.artist.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                    t.album,
                    t.durationMs,
                )
            }
    }
}
