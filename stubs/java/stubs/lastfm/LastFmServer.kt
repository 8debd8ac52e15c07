/*
 * Stand-in for Last.fm (the ws.audioscrobbler.com 2.0 web service and the www.last.fm/api/auth
 * approval page) that com.drameto.desktop.LastFmDesktop signs in to and scrobbles to: a small HTTP
 * server on this machine with one API account (key and secret) and one user, answering from the
 * request:
 *   POST /2.0/ method=auth.getToken           a fresh token for the API key
 *   POST /2.0/ method=auth.getSession         error 14 (not authorised yet) the first time a token is
 *                                             polled, after that the user's session; a token gives
 *                                             one session, then it has expired (15)
 *   POST /2.0/ method=track.updateNowPlaying  the session's track now playing
 *   POST /2.0/ method=track.scrobble          a batch of up to 50 (artist[i], track[i], timestamp[i],
 *                                             album[i], duration[i])
 *   GET  /api/auth/?api_key=&token=           the approval page the app opens in a browser
 *   GET  /                                    what it has received: now playing and every scrobble
 * Every call is checked as the API does: an unknown api_key is error 10, a wrong api_sig (MD5 of
 * the name+value pairs sorted by name, format and callback left out, then the secret) error 13,
 * an unknown session key error 9, a missing parameter error 6; answers and errors are the API's
 * JSON ({"error": code, "message": ...}), as the app always asks format=json.
 * Session keys are made from the user, key and secret, so a restarted stand-in still knows them.
 *
 * Point the app at it with -Dklang.lastfm.host=http://127.0.0.1:<port>, then in Settings →
 * Connected services → Last.fm enter the key and secret printed at start. Standalone (port, key,
 * secret, user; defaults 8794, klang-api-key, klang-secret, klang):
 *   mvn -B -q exec:java -Dmain.class=stubs.lastfm.LastFmServerKt -Dexec.args=8794
 * Tests start it in-process with LastFmServer.start(port = 0).
 */
package stubs.lastfm

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import stubs.parseQuery
import stubs.send

/** A running stand-in; [base] is what klang.lastfm.host should hold. */
class LastFmServer private constructor(private val server: HttpServer, val key: String, private val secret: String, val user: String) : AutoCloseable {
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    /** One track as received: who sent it, its fields, and when it was played (null: now playing). */
    data class Played(val user: String, val artist: String, val track: String, val album: String?, val duration: String?, val timestamp: Long?)

    /** Every scrobble accepted, oldest first. */
    val scrobbles: MutableList<Played> = java.util.concurrent.CopyOnWriteArrayList()

    /** The latest now-playing track per user. */
    val nowPlaying = ConcurrentHashMap<String, Played>()

    /** Tokens handed out, with how many times each was polled (-1 once it gave its session). */
    private val tokens = ConcurrentHashMap<String, Int>()

    private val session: String get() = md5("session:$user:$key:$secret")

    override fun close() = server.stop(0)

    private class Failure(val code: Int, message: String) : Exception(message)

    private fun api(ex: HttpExchange) {
        val p = parseQuery(ex.requestURI.rawQuery) + parseQuery(String(ex.requestBody.readAllBytes()))
        val answer = try {
            call(p)
        } catch (e: Failure) {
            JSONObject().put("error", e.code).put("message", e.message)
        }
        send(ex, if (answer.has("error")) 400 else 200, "application/json; charset=UTF-8", answer.toString())
    }

    private fun call(p: Map<String, String>): JSONObject {
        val method = p["method"]?.lowercase() ?: throw Failure(6, "Invalid parameters - Your request is missing a required parameter")
        if (p["api_key"] != key) throw Failure(10, "Invalid API key - You must be granted a valid key by last.fm")
        val signed = p.filterKeys { it != "api_sig" && it != "format" && it != "callback" }.toSortedMap()
        if (p["api_sig"] != md5(signed.entries.joinToString("") { it.key + it.value } + secret)) {
            throw Failure(13, "Invalid method signature supplied")
        }
        fun need(name: String) = p[name]?.takeIf { it.isNotEmpty() } ?: throw Failure(6, "Invalid parameters - Your request is missing a required parameter: $name")
        fun signedIn() { if (need("sk") != session) throw Failure(9, "Invalid session key - Please re-authenticate") }
        return when (method) {
            "auth.gettoken" -> JSONObject().put("token", UUID.randomUUID().toString().replace("-", "").also { tokens[it] = 0 })
            "auth.getsession" -> {
                val token = need("token")
                val polls = tokens[token] ?: throw Failure(4, "Invalid authentication token supplied")
                if (polls < 0) throw Failure(15, "This token has expired")
                tokens[token] = polls + 1
                if (polls == 0) throw Failure(14, "This token has not been authorized")
                tokens[token] = -1
                println("Last.fm stand-in: $user signed in with token $token")
                JSONObject().put("session", JSONObject().put("name", user).put("key", session).put("subscriber", 0))
            }
            "track.updatenowplaying" -> {
                signedIn()
                val played = Played(user, need("artist"), need("track"), p["album"], p["duration"], null)
                nowPlaying[user] = played
                println("Last.fm stand-in: now playing $played")
                JSONObject().put("nowplaying", echo(played).put("ignoredMessage", JSONObject().put("code", "0").put("#text", "")))
            }
            "track.scrobble" -> {
                signedIn()
                val batch = (0 until 50).filter { p.containsKey("artist[$it]") }.map {
                    Played(user, need("artist[$it]"), need("track[$it]"), p["album[$it]"], p["duration[$it]"], need("timestamp[$it]").toLongOrNull() ?: throw Failure(6, "Invalid parameters - timestamp[$it]"))
                }.ifEmpty { throw Failure(6, "Invalid parameters - Your request is missing a required parameter: artist[0]") }
                scrobbles += batch
                batch.forEach { println("Last.fm stand-in: scrobbled $it") }
                JSONObject().put("scrobbles", JSONObject()
                    .put("scrobble", JSONArray(batch.map { echo(it).put("timestamp", it.timestamp.toString()) }))
                    .put("@attr", JSONObject().put("accepted", batch.size).put("ignored", 0)))
            }
            else -> throw Failure(3, "Invalid Method - No method with that name in this package")
        }
    }

    private fun echo(t: Played) = JSONObject()
        .put("artist", JSONObject().put("corrected", "0").put("#text", t.artist))
        .put("track", JSONObject().put("corrected", "0").put("#text", t.track))
        .put("album", JSONObject().put("corrected", "0").put("#text", t.album.orEmpty()))

    /** The approval page: names the key and token asked about and says how the stand-in approves. */
    private fun approval(ex: HttpExchange) {
        val q = parseQuery(ex.requestURI.rawQuery)
        val known = q["api_key"] == key && tokens.containsKey(q["token"].orEmpty())
        val text = if (known) "An application with API key ${q["api_key"]} asks to use the Last.fm account $user.\n" +
            "This stand-in approves it: the application's next check signs it in.\n"
        else "This link isn't valid: unknown API key or token.\n"
        println("Last.fm stand-in: approval page opened for token ${q["token"]}")
        send(ex, if (known) 200 else 404, "text/plain; charset=UTF-8", text)
    }

    /** What it has received, newest scrobble last. */
    private fun received(ex: HttpExchange) {
        val text = buildString {
            append("Last.fm stand-in for $user (API key $key)\n\nNow playing:\n")
            nowPlaying.values.forEach { append("  ${it.artist} - ${it.track}\n") }
            append("\nScrobbles (${scrobbles.size}):\n")
            synchronized(scrobbles) { scrobbles.forEach { append("  ${it.timestamp}  ${it.artist} - ${it.track}${it.album?.let { a -> " ($a)" } ?: ""}\n") } }
        }
        send(ex, 200, "text/plain; charset=UTF-8", text)
    }


    companion object {
        private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

        /** Starts the stand-in on loopback with one API account and user; port 0 picks a free port. */
        fun start(port: Int = 0, key: String = "klang-api-key", secret: String = "klang-secret", user: String = "klang"): LastFmServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)
            val stub = LastFmServer(http, key, secret, user)
            fun guarded(handle: (HttpExchange) -> Unit) = HttpHandler { ex ->
                try { handle(ex) } catch (e: Exception) { runCatching { send(ex, 500, "text/plain", e.toString()) } } finally { ex.close() }
            }
            http.createContext("/2.0/", guarded(stub::api))
            http.createContext("/api/auth/", guarded(stub::approval))
            http.createContext("/", guarded(stub::received))
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "lastfm-stub").apply { isDaemon = true } }
            http.start()
            return stub
        }
    }
}

/** Standalone start: port, API key, secret and user as arguments. */
fun main(args: Array<String>) {
    val server = LastFmServer.start(args.getOrNull(0)?.toIntOrNull() ?: 8794, args.getOrNull(1) ?: "klang-api-key", args.getOrNull(2) ?: "klang-secret", args.getOrNull(3) ?: "klang")
    println("Last.fm stand-in on ${server.base} (-Dklang.lastfm.host=${server.base}); API key ${server.key}, secret ${args.getOrNull(2) ?: "klang-secret"}, user ${server.user}")
    Thread.currentThread().join()
}
