/*
 * Stand-in for the user's own music server (Navidrome, Gonic, Airsonic ... anything speaking the
 * Subsonic API) that com.drameto.data.subsonic.Subsonic connects to and desktop ServerCopy plays
 * copies from: a small HTTP server on this machine holding a few of the catalogue stand-in's songs
 * (same titles, artists, albums and lengths, so SubsonicMatch finds them) and answering the calls
 * the app makes, computed from the request:
 *   /rest/ping.view                    the login check
 *   /rest/search3.view                 songs whose title, artist and album hold every word of query
 *                                      (an empty query finds all), songCount / songOffset
 *   /rest/stream.view                  the song's file as stored (FLAC), Range answered
 *   /rest/getCoverArt.view             a plain square PNG (size)
 * Every call is signed with the token login: u = user, s = salt, t = md5(password + salt); a
 * missing part is error 10, a wrong one error 40, an unknown song error 70, answered with HTTP 200
 * in the Subsonic error form (JSON when f=json, else XML), as real servers do.
 * Each file is the song's whole length of sine tone in its catalogue pitch, 16-bit 44.1 kHz stereo
 * FLAC encoded with FFmpeg (through JavaCV) when the server starts; the catalogue stand-in's Media
 * makes only lossy files, so the lossless copy is made here.
 *
 * Connect it in the app (Settings, music server) with the address http://127.0.0.1:<port> and the
 * user and password printed at start. Standalone (port, user, password; defaults 8793 klang klang):
 *   mvn -q compile exec:java -Dmain.class=stubs.subsonic.SubsonicServerKt -Dexec.args=8793
 * Tests start it in-process with SubsonicServer.start(port = 0).
 */
package stubs.subsonic

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.ShortBuffer
import java.security.MessageDigest
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.json.JSONArray
import org.json.JSONObject
import stubs.catalogue.Catalogue
import stubs.catalogue.Media
import stubs.catalogue.Track
import stubs.listen
import stubs.parseQuery
import stubs.ranged
import stubs.send
import stubs.serve

/** A running stand-in; [url] is the address a user types into the app. */
class SubsonicServer private constructor(private val server: HttpServer, val user: String, private val password: String) : AutoCloseable {
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** The songs it holds: server id "tr-<catalogue id>". */
    val songs: List<Track> = listOf("stubSong001", "stubSong006", "stubSong009", "stubSong012", "stubSong013").map { Catalogue.track(it)!! }

    /** Every request served (path and query), newest last. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        try {
            val q = parseQuery(ex.requestURI.rawQuery)
            requests += ex.requestURI.path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
            val method = ex.requestURI.path.removePrefix("/rest/").removeSuffix(".view")
            val json = q["f"] == "json"
            if (method !in setOf("ping", "search3", "stream", "getCoverArt")) return send(ex, 404, "text/plain", "not found")
            val (u, t, s) = Triple(q["u"], q["t"], q["s"])
            if (u == null || t == null || s == null) return failed(ex, json, 10, "Required parameter is missing: ${if (u == null) "u" else if (t == null) "t" else "s"}")
            if (u != user || !t.equals(md5(password + s), ignoreCase = true)) return failed(ex, json, 40, "Wrong username or password")
            when (method) {
                "ping" -> ok(ex, JSONObject())
                "search3" -> {
                    val words = q["query"].orEmpty().replace("\"", "")
                    val found = songs.filter { words.isBlank() || Catalogue.matches(words, it.title, artistOf(it), Catalogue.albumOf(it)?.title) }
                        .drop(q["songOffset"]?.toIntOrNull() ?: 0).take(q["songCount"]?.toIntOrNull() ?: 20)
                    ok(ex, JSONObject().put("searchResult3", JSONObject().apply { if (found.isNotEmpty()) put("song", JSONArray(found.map(::child))) }))
                }
                "stream" -> {
                    val song = songs.firstOrNull { "tr-${it.id}" == q["id"] } ?: return failed(ex, json, 70, "Song not found")
                    ranged(ex, flac(song), "audio/flac")
                }
                else -> send(ex, 200, "image/png", Media.art(q["id"].orEmpty(), q["size"]?.toIntOrNull() ?: 600))
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, "text/plain", e.toString()) }
        } finally {
            ex.close()
        }
    }

    private fun artistOf(t: Track) = Catalogue.artist(t.artistId)!!.name

    /** A song as the API's `child` object. */
    private fun child(t: Track): JSONObject {
        val album = Catalogue.albumOf(t)
        val size = flac(t).size
        return JSONObject(mapOf(
            "id" to "tr-${t.id}", "parent" to "al-${album?.id}", "isDir" to false, "title" to t.title,
            "album" to album?.title, "artist" to artistOf(t), "track" to (album?.songs?.indexOf(t)?.plus(1) ?: 1),
            "year" to album?.year, "coverArt" to "al-${album?.id}", "size" to size, "contentType" to "audio/flac",
            "suffix" to "flac", "duration" to t.seconds, "bitRate" to (size * 8L / t.seconds / 1000).toInt(),
            "bitDepth" to 16, "samplingRate" to RATE, "channelCount" to 2, "type" to "music", "isVideo" to false,
            "path" to "${artistOf(t)}/${album?.title}/${t.title}.flac", "albumId" to "al-${album?.id}", "artistId" to "ar-${t.artistId}",
        ))
    }

    private fun envelope(status: String) = JSONObject().put("status", status).put("version", "1.16.1")
        .put("type", "klang-stand-in").put("serverVersion", "1").put("openSubsonic", true)

    private fun ok(ex: HttpExchange, body: JSONObject) {
        val all = envelope("ok")
        body.keys().forEach { all.put(it, body.get(it)) }
        send(ex, 200, "application/json", JSONObject().put("subsonic-response", all).toString())
    }

    private fun failed(ex: HttpExchange, json: Boolean, code: Int, message: String) =
        if (json) send(ex, 200, "application/json", JSONObject().put("subsonic-response",
            envelope("failed").put("error", JSONObject().put("code", code).put("message", message))).toString())
        else send(ex, 200, "text/xml", """<?xml version="1.0" encoding="UTF-8"?><subsonic-response xmlns="http://subsonic.org/restapi" status="failed" version="1.16.1"><error code="$code" message="$message"/></subsonic-response>""")

    companion object {
        const val RATE = 44_100

        private val files = HashMap<String, ByteArray>()

        /** The song's whole length of tone as FLAC, made once (the lossless add-on stand-in serves it too). */
        fun flac(t: Track): ByteArray = synchronized(files) { files.getOrPut(t.id) { encode(t) } }

        private fun encode(t: Track): ByteArray {
            val out = File.createTempFile("klang-subsonic-", ".flac")
            try {
                FFmpegFrameRecorder(out, 2).apply {
                    format = "flac"
                    audioCodec = avcodec.AV_CODEC_ID_FLAC
                    sampleRate = RATE
                    sampleFormat = avutil.AV_SAMPLE_FMT_S16
                    start()
                    val samples = ShortArray(RATE * t.seconds * 2) { i -> (Math.sin(2 * Math.PI * t.tone * (i / 2) / RATE) * 8000).toInt().toShort() }
                    recordSamples(RATE, 2, ShortBuffer.wrap(samples))
                    stop()
                    release()
                }
                return out.readBytes()
            } finally {
                out.delete()
            }
        }

        private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        /** Starts the stand-in on loopback with one login; port 0 picks a free port. */
        fun start(port: Int = 0, user: String = "klang", password: String = "klang"): SubsonicServer {
            val http = listen(port)
            val stub = SubsonicServer(http, user, password)
            // Encoded before serving: JavaCV opens grabbers and recorders under one lock, so a player
            // in the same JVM reading a stream would otherwise stall the encoder it waits for.
            stub.songs.forEach { flac(it) }
            http.serve("/rest/", "subsonic-stub") { stub.handle(it) }
            return stub
        }
    }
}

/** Standalone start: port, user and password as arguments (defaults 8793, klang, klang). */
fun main(args: Array<String>) {
    val server = SubsonicServer.start(args.getOrNull(0)?.toIntOrNull() ?: 8793, args.getOrNull(1) ?: "klang", args.getOrNull(2) ?: "klang")
    println("Music server (Subsonic) stand-in on ${server.url}; in the app connect a music server with that address, user ${server.user}, password ${args.getOrNull(2) ?: "klang"}")
    Thread.currentThread().join()
}
