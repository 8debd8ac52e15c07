/*
 * Stand-in for the ListenBrainz API (api.listenbrainz.org) that com.drameto.data.listenbrainz.ListenBrainz
 * links an account with and asks for the Home shelf's recommendations: a small HTTP server on this
 * machine with one user and their user token, answering from the request:
 *   GET /1/validate-token                                  the token's user (Authorization: Token <t>),
 *                                                          401 with valid=false for a wrong one
 *   GET /1/cf/recommendation/user/<user>/recording?count=  the recommender's picks for that user: the
 *                                                          catalogue stand-in's songs, in an order
 *                                                          of the user's own, each as a recording MBID
 *   GET /1/metadata/recording/?recording_mbids=a,b&inc=    each known MBID's recording (name, length)
 *                                                          and, with inc=artist, its artist
 * The recording MBIDs are name-based UUIDs of the catalogue stand-in's song ids, so the songs the
 * app finds by "title artist" are the catalogue's. An unknown user is 404, as on ListenBrainz.
 *
 * Point the app at it with -Dklang.listenbrainz.api=http://127.0.0.1:<port>, then connect
 * ListenBrainz in Settings → Connected services with the token printed at start. Standalone (port,
 * user, token; defaults 8795, klang, klang-token):
 *   mvn -B -q exec:java -Dmain.class=stubs.listenbrainz.ListenBrainzServerKt -Dexec.args=8795
 * Tests start it in-process with ListenBrainzServer.start(port = 0).
 */
package stubs.listenbrainz

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import stubs.catalogue.Catalogue
import stubs.catalogue.Track
import stubs.parseQuery

/** A running stand-in; [base] is what klang.listenbrainz.api should hold. */
class ListenBrainzServer private constructor(private val server: HttpServer, val user: String, val token: String) : AutoCloseable {
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    override fun close() = server.stop(0)

    /** The catalogue's songs (music videos and episodes aside) by recording MBID. */
    private val recordings: Map<String, Track> = Catalogue.tracks.filter { !it.video }.associateBy { mbid(it) }

    private fun handle(ex: HttpExchange) {
        try {
            val q = parseQuery(ex.requestURI.rawQuery)
            val path = ex.requestURI.path.trimEnd('/')
            val given = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Token ")?.trim()
            if (given != token) return send(ex, 401, JSONObject().put("code", 401).put("message", "Invalid authorization token.").put("valid", false))
            when {
                path == "/1/validate-token" ->
                    send(ex, 200, JSONObject().put("code", 200).put("message", "Token valid.").put("valid", true).put("user_name", user))
                path.startsWith("/1/cf/recommendation/user/") && path.endsWith("/recording") -> {
                    val who = path.removePrefix("/1/cf/recommendation/user/").removeSuffix("/recording")
                    if (who != user) return send(ex, 404, JSONObject().put("code", 404).put("error", "Cannot find user: $who"))
                    val count = q["count"]?.toIntOrNull() ?: 25
                    val picks = recordings.keys.sortedBy { UUID.nameUUIDFromBytes("$who/$it".toByteArray()).toString() }.take(count)
                    send(ex, 200, JSONObject().put("payload", JSONObject()
                        .put("mbids", JSONArray(picks.mapIndexed { i, id -> JSONObject().put("recording_mbid", id).put("score", 1.0 - i * 0.05) }))
                        .put("entity", "recording").put("user_name", who).put("count", picks.size).put("offset", 0)
                        .put("total_mbid_count", recordings.size).put("last_updated", System.currentTimeMillis() / 1000)))
                }
                path == "/1/metadata/recording" -> {
                    val withArtist = "artist" in q["inc"].orEmpty().split(' ', ',')
                    val answer = JSONObject()
                    q["recording_mbids"].orEmpty().split(',').map { it.trim() }.forEach { id ->
                        val t = recordings[id] ?: return@forEach
                        answer.put(id, JSONObject().put("recording", JSONObject().put("name", t.title).put("length", t.seconds * 1000)).apply {
                            if (withArtist) put("artist", JSONObject().put("name", Catalogue.artist(t.artistId)!!.name))
                        })
                    }
                    send(ex, 200, answer)
                }
                else -> send(ex, 404, JSONObject().put("code", 404).put("error", "Not found"))
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, JSONObject().put("code", 500).put("error", e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) = stubs.send(ex, code, "application/json", body)

    companion object {
        /** The recording MBID that stands for a catalogue song. */
        fun mbid(t: Track): String = UUID.nameUUIDFromBytes("recording/${t.id}".toByteArray()).toString()

        /** Starts the stand-in on loopback with one user; port 0 picks a free port. */
        fun start(port: Int = 0, user: String = "klang", token: String = "klang-token"): ListenBrainzServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)
            val stub = ListenBrainzServer(http, user, token)
            http.createContext("/1/") { stub.handle(it) }
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "listenbrainz-stub").apply { isDaemon = true } }
            http.start()
            return stub
        }
    }
}

/** Standalone start: port, user and token as arguments. */
fun main(args: Array<String>) {
    val server = ListenBrainzServer.start(args.getOrNull(0)?.toIntOrNull() ?: 8795, args.getOrNull(1) ?: "klang", args.getOrNull(2) ?: "klang-token")
    println("ListenBrainz stand-in on ${server.base} (-Dklang.listenbrainz.api=${server.base}); user ${server.user}, token ${server.token}")
    Thread.currentThread().join()
}
