/*
 * Spotify's song radio for a seed song, read through the borrowed Web Player session: the seed is
 * found as a Spotify track (SpotifyWebPlayer.findTrack) and a radio query for its URI returns the
 * picks. personal asks for the radio personalized to the linked account and needs the seed's
 * length to be sure of the track; radio asks for the plain song radio. Without a linked session
 * personal answers null and radio fails with SignedOut, which Recommendations turns into an empty
 * Spotify answer.
 */
package com.drameto.data.reco

import com.drameto.data.spotify.Spotify
import com.drameto.data.spotify.SpotifyWebPlayer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Spotify's radio picks after a song. */
object SpotifyRadio {

    /**
     * The radio personalized for the linked account, or null when Spotify isn't linked or the
     * seed isn't on Spotify for certain.
     */
    suspend fun personal(title: String, artist: String, album: String?, durationMs: Long): List<Spotify.Track>? {
        val cookie = SpotifyWebPlayer.account() ?: return null
        if (durationMs <= 0) return null
        val seed = SpotifyWebPlayer.findTrack(title, artist, album, durationMs, cookie) ?: return null
        return picks(seed.uri, cookie, personalized = true)
    }

    /** The plain song radio for the seed; empty when the seed isn't on Spotify. */
    suspend fun radio(title: String, artist: String, album: String?): List<Spotify.Track> {
        val cookie = SpotifyWebPlayer.account() ?: throw SpotifyWebPlayer.SignedOut("Link Spotify to use its radio.")
        val seed = SpotifyWebPlayer.findTrack(title, artist, album, 0L, cookie) ?: return emptyList()
        return picks(seed.uri, cookie, personalized = false)
    }

    /** The radio's tracks for [uri], the seed itself left out. */
    private suspend fun picks(uri: String, cookie: String, personalized: Boolean): List<Spotify.Track> =
        SpotifyWebPlayer.tracksIn(
            SpotifyWebPlayer.query("radio", cookie, buildJsonObject {
                put("uri", uri)
                put("personalized", personalized)
            }),
        ).filter { it.first != uri }.map { it.second }
}
