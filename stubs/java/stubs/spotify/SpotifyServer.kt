/*
 * Stand-in for the Spotify Web Player's query endpoint (open.spotify.com, which can't be reached
 * from here): a small HTTP server on this machine that answers POST /query for the named
 * operations the app sends (SpotifyWebPlayer.query: operationName and variables), computed from
 * the request. Its tracks are the catalogue stand-in's songs (same titles, artists, albums and
 * lengths) under Spotify track ids, plus one song the catalogue doesn't have. One user's library
 * (playlists, Liked Songs that addToLibrary/removeFromLibrary change, personal mixes on Home)
 * is kept in memory; a cookie other than the ones given on the command line gets 401. Canvas
 * addresses are served by the server itself: a 4 s H.264 loop made by the catalogue's Media.
 *
 * Point the app at it with -Dklang.spotify.host=http://127.0.0.1:<port>. Standalone:
 *   mvn -B -q exec:java -Dmain.class=stubs.spotify.SpotifyServerKt -Dexec.args="8803 sp_dc=klang"
 * Tests start it in-process with SpotifyServer.start(port = 0).
 */
package stubs.spotify

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import stubs.catalogue.Catalogue
import stubs.catalogue.Media
import stubs.catalogue.Track as Song
import stubs.el
import stubs.listen
import stubs.o
import stubs.ranged
import stubs.send
import stubs.serve

/** A running stand-in; [base] is what klang.spotify.host should hold. */
class SpotifyServer private constructor(private val server: HttpServer, private val cookies: Set<String>) : AutoCloseable {
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    /** One Spotify track: [id] is the bare track id, [song] the catalogue song it is. */
    class SpTrack(val id: String, val title: String, val artist: String, val album: String?, val ms: Long, val song: Song?) {
        val uri get() = "spotify:track:$id"
    }

    /** A playlist of the user's library (or a personal mix); its revision moves with its name and tracks. */
    class SpList(val id: String, var name: String, val owner: String, var tracks: List<SpTrack>, val format: String? = null) {
        val revision get() = "$id:" + (name + tracks.joinToString { it.id }).hashCode().toUInt().toString(16)
    }

    val tracks: List<SpTrack> = Catalogue.tracks.filter { !it.video }.map { s ->
        SpTrack("sp" + s.id, s.title, Catalogue.artist(s.artistId)!!.name, Catalogue.albumOf(s)?.title, s.seconds * 1000L, s)
    } + SpTrack("spNotOnYouTube01", "Quiet Engine", "Harbour Static", "Night Shift", 199_000, null)

    private fun t(vararg ids: String) = ids.map { id -> tracks.first { it.id == "spstubSong$id" || it.id == id } }

    /** The user's playlists, in library order; a test may edit or remove one. */
    val playlists: MutableList<SpList> = java.util.Collections.synchronizedList(mutableListOf(
        SpList("spNightHarbour", "Night Harbour", "Ann", t("001", "004", "005", "spNotOnYouTube01", "002")),
        SpList("spNorthernRun", "Northern Run", "Ann", t("006", "007", "008", "010")),
    ))

    /** The personal mixes on Home. */
    private val mixes = listOf(
        SpList("spDailyMix1", "Daily Mix 1", "Aria Vale, Kito Marlow and more", t("001", "002", "003", "009", "010", "011", "012"), "daily-mix"),
    )

    /** Liked Songs, newest first. */
    val liked: MutableList<SpTrack> = java.util.Collections.synchronizedList(t("009", "006").toMutableList())

    /** The user's albums to link to (and the catalogue's others): their bare ids are "sp" + the letters of the catalogue id. */
    private fun album(id: String) = Catalogue.albums.firstOrNull { "sp" + it.id.filter(Char::isLetterOrDigit) == id }

    /** Every request's operation, newest last. */
    val asked: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            when {
                path.startsWith("/image/") -> send(ex, 200, "image/png", Media.art(path.removePrefix("/image/"), ex.requestURI.query?.substringAfter("s=")?.toIntOrNull() ?: 300))
                path.startsWith("/canvas/") -> {
                    val track = tracks.firstOrNull { it.id == path.removePrefix("/canvas/").removeSuffix(".mp4") }?.song
                        ?: return send(ex, 404, "text/plain", "no canvas".toByteArray())
                    // The short loop, also for a song whose own media runs its whole length.
                    val bytes = Media.bytes(track.copy(whole = false), Media.Format.VIDEO)
                    // A player reads an mp4 in ranges, as from the real video host.
                    ranged(ex, bytes, "video/mp4")
                }
                path == "/query" && ex.requestMethod == "POST" -> {
                    val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject
                    val op = (body["operationName"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                    asked += op
                    if (ex.requestHeaders.getFirst("Cookie")?.trim() !in cookies) return send(ex, 401, "application/json", """{"error":{"status":401,"message":"Unauthorized"}}""".toByteArray())
                    val answer = answer(op, body["variables"] as? JsonObject ?: JsonObject(emptyMap()))
                        ?: o("errors" to listOf(o("message" to "Unknown operation or item: $op")))
                    send(ex, 200, "application/json", answer.toString().toByteArray())
                }
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, "text/plain", e.toString().toByteArray()) }
        } finally {
            ex.close()
        }
    }

    /** The answer to one operation, or null for one it doesn't know (a GraphQL error). */
    private fun answer(op: String, v: JsonObject): JsonObject? {
        val offset = v.int("offset") ?: 0
        val limit = v.int("limit") ?: 50
        return when (op) {
            "libraryV3" -> data("me" to o("libraryV3" to o("totalCount" to playlists.size, "items" to snapshot(playlists).drop(offset).take(limit).map { p ->
                o("item" to o("__typename" to "PlaylistResponseWrapper", "_uri" to "spotify:playlist:${p.id}", "data" to playlistData(p)))
            })))
            "fetchPlaylist" -> (snapshot(playlists) + mixes).firstOrNull { "spotify:playlist:${it.id}" == v.str("uri") }?.let { p ->
                data("playlistV2" to o("__typename" to "Playlist", "name" to p.name, "revisionId" to p.revision, "content" to o(
                    "totalCount" to p.tracks.size,
                    "items" to p.tracks.drop(offset).take(limit).map { o("itemV2" to o("data" to trackData(it, withUri = true))) },
                )))
            }
            "fetchLibraryTracks" -> snapshot(liked).let { all ->
                data("me" to o("library" to o("tracks" to o("totalCount" to all.size,
                    "items" to all.drop(offset).take(limit).map { o("track" to o("_uri" to it.uri, "data" to trackData(it, withUri = false))) }))))
            }
            "home" -> data("home" to o("sectionContainer" to o("sections" to o("items" to listOf(o(
                "data" to o("title" to o("text" to "Made For You")),
                "sectionItems" to o("items" to mixes.map { m ->
                    o("uri" to "spotify:playlist:${m.id}", "content" to o("data" to JsonObject(playlistData(m) + ("uri" to JsonPrimitive("spotify:playlist:${m.id}") as JsonElement))))
                }),
            ))))))
            "getAlbum" -> album(v.str("uri").orEmpty().substringAfterLast(':'))?.let { a ->
                data("albumUnion" to o("__typename" to "Album", "name" to a.title, "tracksV2" to o("totalCount" to a.songs.count { !it.video },
                    "items" to tracks.filter { it.song?.let { s -> s in a.songs } == true }.map { o("track" to trackData(it, withUri = true)) })))
            }
            "getTrack" -> tracks.firstOrNull { it.uri == v.str("uri") }?.let { data("trackUnion" to trackData(it, withUri = true)) }
            "searchTracks" -> {
                val words = v.str("searchTerm").orEmpty()
                data("searchV2" to o("tracksV2" to o("items" to tracks.filter { Catalogue.matches(words, it.title, it.artist) }.take(limit)
                    .map { o("item" to o("_uri" to it.uri, "data" to trackData(it, withUri = false))) })))
            }
            "canvas" -> tracks.firstOrNull { it.uri == v.str("uri") }?.let { t ->
                // Aria Vale's songs carry a Canvas; the others have none.
                data("canvas" to if (t.song?.artistId == Catalogue.artists[0].id) o("id" to t.id, "url" to "$base/canvas/${t.id}.mp4", "type" to "VIDEO_LOOPING") else JsonNull)
            }
            "addToLibrary", "removeFromLibrary" -> {
                val uris = (v["libraryItemUris"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                val found = tracks.filter { it.uri in uris }
                synchronized(liked) {
                    liked.removeAll(found)
                    if (op == "addToLibrary") liked.addAll(0, found)
                }
                data((if (op == "addToLibrary") "addLibraryItems" else "removeLibraryItems") to o("__typename" to "LibraryItemsResponse"))
            }
            "radio" -> tracks.firstOrNull { it.uri == v.str("uri") }?.let { seed ->
                // The seed, then its artist's other songs, then everyone else's.
                val picks = listOf(seed) + tracks.filter { it != seed && it.artist == seed.artist } + tracks.filter { it.artist != seed.artist }
                data("radio" to o("uri" to seed.uri, "tracks" to picks.map { trackData(it, withUri = true) }))
            }
            else -> null
        }
    }

    private fun <T> snapshot(list: MutableList<T>) = synchronized(list) { list.toList() }

    private fun playlistData(p: SpList) = o(
        "__typename" to "Playlist", "name" to p.name, "format" to p.format,
        "description" to if (p.format != null) "<b>${p.owner}</b>" else null,
        "ownerV2" to o("data" to o("name" to p.owner)),
        "images" to o("items" to listOf(o("sources" to listOf(300, 640).map { o("url" to "$base/image/${p.id}.png?s=$it", "width" to it) }))),
    )

    private fun trackData(t: SpTrack, withUri: Boolean) = o(
        "uri" to if (withUri) t.uri else null,
        "name" to t.title,
        "artists" to o("items" to listOf(o("profile" to o("name" to t.artist)))),
        "albumOfTrack" to t.album?.let { o("name" to it) },
        "trackDuration" to o("totalMilliseconds" to t.ms),
    )

    private fun data(vararg pairs: Pair<String, Any?>) = o("data" to o(*pairs))

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull

    companion object {
        /** Starts the stand-in on loopback; port 0 picks a free port. [cookies] are the sessions it accepts. */
        fun start(port: Int = 0, cookies: Set<String> = setOf("sp_dc=klang")): SpotifyServer {
            val http = listen(port)
            val stub = SpotifyServer(http, cookies)
            // The Canvas loops are made before the first request, so a player's read doesn't wait on the encoder.
            stub.tracks.mapNotNull { it.song }.filter { it.artistId == Catalogue.artists[0].id }.forEach { Media.bytes(it.copy(whole = false), Media.Format.VIDEO) }
            http.serve("/", "spotify-stub") { stub.handle(it) }
            return stub
        }
    }
}

/** Standalone start: the port, then the accepted cookies (default 8803 and sp_dc=klang). */
fun main(args: Array<String>) {
    val server = SpotifyServer.start(args.firstOrNull()?.toIntOrNull() ?: 8803, args.drop(1).toSet().ifEmpty { setOf("sp_dc=klang") })
    println("Spotify stand-in on ${server.base}; start the app with -Dklang.spotify.host=${server.base}")
    Thread.currentThread().join()
}
