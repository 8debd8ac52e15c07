/*
 * The Spotify Web Player session the app borrows for the user's Spotify library, likes and the
 * Now Playing Canvas. The session cookie is not kept here: account reads it on every use from
 * wherever the app holds it (desktop main points it at the synced "spotify" service slot), so a
 * sign-in or sign-out elsewhere takes effect at once. A call the session no longer opens fails
 * with SignedOut.
 *
 * Every call is one named query (the operation name and its variables, as the callers build them)
 * posted as JSON with the session cookie to the query endpoint under the base URL
 * https://open.spotify.com, which the system property klang.spotify.host can point elsewhere. All
 * queries share one SpotifyRateLimit lane. The code here carries none of the Web Player's private
 * details (operation hashes, token secrets): a service that wants them answers with an error,
 * which surfaces as SignedOut (401/403) or an IOException the callers already handle.
 */
package com.drameto.data.spotify

import com.drameto.data.DebugLog
import com.drameto.data.model.Song
import com.drameto.data.reco.Recommendations
import java.io.IOException
import java.util.Locale
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The borrowed Spotify Web Player session. */
object SpotifyWebPlayer {
    private const val TAG = "SpotifyWebPlayer"

    /** The session cookie now, or null when Spotify isn't linked. */
    @Volatile
    var account: () -> String? = { null }

    /** Spotify no longer accepts the session: the user has to link Spotify again. */
    class SignedOut(message: String = "Spotify signed this device out. Link Spotify again.") : IOException(message)

    /** A Spotify track found for a song. */
    data class Found(val uri: String)

    /** A token secret the session may be given; only its version orders them. */
    data class Secret(val version: Int)

    private val host: String get() = System.getProperty("klang.spotify.host", "https://open.spotify.com").trimEnd('/')

    private val lane = SpotifyRateLimit()

    /** Songs already looked up, by "title|artist|album|ms"; cleared on sign-out. */
    private val found = FoundCache()

    /**
     * Runs the named query with [variables] for the session [cookie] and returns the answer's
     * JSON object. 401/403 means the session is gone ([SignedOut]); any other failure is an
     * IOException.
     */
    suspend fun query(operation: String, cookie: String, variables: JsonObject): JsonObject {
        val body = buildJsonObject {
            put("operationName", operation)
            put("variables", variables)
        }.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("$host/query").header("Cookie", cookie).post(body).build()
        val reply = lane.execute { sendRateLimited({ DebugLog.d(TAG, "query $operation") }, request) }
        if (reply.code == 401 || reply.code == 403) throw SignedOut()
        if (reply.code !in 200..299) throw IOException("Spotify answered HTTP ${reply.code} to $operation")
        val root = runCatching { Json.parseToJsonElement(reply.text) }.getOrNull() as? JsonObject
            ?: throw IOException("Spotify's answer to $operation wasn't JSON")
        // A GraphQL answer with errors and no data is a failed query.
        if (root["data"] == null && root["errors"] != null) throw IOException("Spotify refused $operation")
        return root
    }

    /**
     * The Spotify track for a song: a search for title and artist, then the first hit with the
     * same title, the artist among its artists and (when both are known) a length within three
     * seconds. Null when none matches. Answers are cached per song until sign-out.
     */
    suspend fun findTrack(title: String, artist: String, album: String?, durationMs: Long, cookie: String): Found? {
        val key = "${key(title)}|${key(artist)}|${album?.let(::key) ?: ""}|$durationMs"
        synchronized(found) { found[key] }?.let { return it }
        val root = query("searchTracks", cookie, buildJsonObject {
            put("searchTerm", "$title $artist")
            put("offset", 0)
            put("limit", 10)
        })
        val hit = tracksIn(root).firstOrNull { (_, t) ->
            key(t.title) == key(title) &&
                t.artists.any { key(it) == key(artist) } &&
                (durationMs <= 0 || t.durationMs <= 0 || abs(t.durationMs - durationMs) <= 3_000)
        } ?: return null
        return Found(hit.first).also { synchronized(found) { found[key] = it } }
    }

    /**
     * The Canvas video URL of [song] (its track found by title, main artist and [durationMs]),
     * or null when Spotify has no track or no Canvas for it.
     */
    suspend fun canvasFor(song: Song, durationMs: Long, cookie: String): String? {
        val track = findTrack(song.title, Recommendations.mainArtist(song.artist), song.albumName, durationMs, cookie)
            ?: return null
        val root = query("canvas", cookie, buildJsonObject { put("uri", track.uri) })
        return find(root) { k, v -> k == "canvas" && v is JsonObject }
            ?.let { (it as JsonObject)["url"] as? JsonPrimitive }?.contentOrNull?.takeIf { it.isNotBlank() }
    }

    /** Forgets what this session looked up, after Spotify was unlinked. */
    fun signedOut() {
        synchronized(found) { found.clear() }
        DebugLog.i(TAG, "signed out")
    }

    /**
     * Every track in an answer, in order: objects with a `spotify:track:` uri (or _uri) and a
     * name (on the object or its data), read the way the library pages read them (artists.items[].profile.name,
     * albumOfTrack.name, trackDuration/duration.totalMilliseconds).
     */
    internal fun tracksIn(root: JsonElement): List<Pair<String, Spotify.Track>> {
        val out = mutableListOf<Pair<String, Spotify.Track>>()
        fun walk(e: JsonElement) {
            when (e) {
                is JsonArray -> e.forEach(::walk)
                is JsonObject -> {
                    val uri = e.str("uri") ?: e.str("_uri")
                    // A wrapper carrying the uri keeps the fields in its data object (Liked Songs' shape).
                    val d = if (e.str("name") == null) (e["data"] as? JsonObject) ?: e else e
                    val name = d.str("name")?.trim()
                    if (uri != null && uri.startsWith("spotify:track:") && !name.isNullOrEmpty()) {
                        val artists = ((d.at("artists", "items") as? JsonArray) ?: emptyList())
                            .mapNotNull { (it.at("profile", "name") as? JsonPrimitive)?.contentOrNull?.trim()?.ifEmpty { null } }
                        val ms = ((d.at("trackDuration", "totalMilliseconds") ?: d.at("duration", "totalMilliseconds"))
                            as? JsonPrimitive)?.longOrNull ?: 0L
                        out += uri to Spotify.Track(name, artists, (d.at("albumOfTrack", "name") as? JsonPrimitive)?.contentOrNull, ms)
                    } else e.values.forEach(::walk)
                }
                else -> Unit
            }
        }
        walk(root)
        return out.distinctBy { it.first }
    }

    /** The first value anywhere in [e] whose key and value pass [test]. */
    private fun find(e: JsonElement, test: (String, JsonElement) -> Boolean): JsonElement? = when (e) {
        is JsonArray -> e.firstNotNullOfOrNull { find(it, test) }
        is JsonObject -> e.entries.firstOrNull { (k, v) -> test(k, v) }?.value
            ?: e.values.firstNotNullOfOrNull { find(it, test) }
        else -> null
    }

    private fun JsonElement?.at(vararg keys: String): JsonElement? {
        var cur = this
        for (k in keys) cur = (cur as? JsonObject)?.get(k)
        return cur
    }

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    /** "Don't Stop!" becomes "dontstop". */
    private fun key(s: String) = s.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
}
