/*
 * Spotify links and what they hold, for importing a pasted playlist or album: resolve reads the
 * pasted text (an open.spotify.com address or a spotify: URI) into a Link, and load reads the
 * collection behind it through the borrowed Web Player session (SpotifyLibrary for playlists, a
 * getAlbum query for albums). Track is the plain form every Spotify reader returns.
 */
package com.drameto.data.spotify

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Spotify links, collections and tracks. */
object Spotify {

    /** One Spotify track as the readers return it. */
    data class Track(val title: String, val artists: List<String>, val album: String?, val durationMs: Long)

    /** What a link points at. */
    enum class Kind { TRACK, ALBUM, PLAYLIST }

    /** A Spotify link: its kind and the bare id. */
    data class Link(val kind: Kind, val id: String)

    /** A named list of tracks: a playlist or an album. */
    data class Collection(val name: String, val tracks: List<Track>)

    /** "open.spotify.com/(intl-xx/)playlist/ID?si=…" or "spotify:playlist:ID". */
    private val pattern = Regex("""(?:open\.spotify\.com/(?:intl-[a-z-]+/)?|spotify:)(track|album|playlist)[/:]([A-Za-z0-9]+)""")

    /** The link in [text], or null when it holds none. */
    fun resolve(text: String): Link? {
        val m = pattern.find(text.trim()) ?: return null
        return Link(Kind.valueOf(m.groupValues[1].uppercase()), m.groupValues[2])
    }

    /**
     * The collection behind [link], read with the linked session; without one, [SpotifyWebPlayer.SignedOut].
     * A single track loads as a collection of itself.
     */
    suspend fun load(link: Link): Collection {
        val cookie = SpotifyWebPlayer.account() ?: throw SpotifyWebPlayer.SignedOut("Link Spotify first.")
        return when (link.kind) {
            Kind.PLAYLIST -> {
                val name = SpotifyLibrary.playlists(cookie).firstOrNull { it.id == link.id }?.name ?: "Spotify playlist"
                Collection(name, SpotifyLibrary.tracks(cookie, link.id).first.map { it.track })
            }
            Kind.ALBUM, Kind.TRACK -> {
                val uri = "spotify:${link.kind.name.lowercase()}:${link.id}"
                val root = SpotifyWebPlayer.query(
                    if (link.kind == Kind.ALBUM) "getAlbum" else "getTrack", cookie,
                    buildJsonObject { put("uri", uri); put("offset", 0); put("limit", 300) },
                )
                val tracks = SpotifyWebPlayer.tracksIn(root).map { it.second }
                if (tracks.isEmpty()) throw IOException("Spotify had no songs for that link")
                val data = (root["data"] as? JsonObject)?.values?.firstOrNull() as? JsonObject
                val name = (data?.get("name") as? JsonPrimitive)?.contentOrNull ?: tracks.first().album ?: "Spotify album"
                Collection(name, tracks)
            }
        }
    }
}
