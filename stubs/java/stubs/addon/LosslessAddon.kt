/*
 * Stand-in for a lossless add-on server (a source the user adds in Settings → Audio sources by its
 * address), which com.drameto.desktop.Addons asks for a verified FLAC of a song: a small HTTP
 * server on this machine holding the catalogue stand-in's songs (same titles, artists, albums and
 * lengths), answering the add-on protocol from the request:
 *   /manifest.json        the add-on's id, name, version and resources (search, stream)
 *   /search?q=            the songs whose title, artist and album hold every word of q
 *   /stream/<id>          {url, codec: "flac", bitDepth, sampleRate} for the song's file (the
 *                         quality parameter the app adds is kept in requests); 404 for no such song
 *   /file/<id>.flac       the song's whole length of tone as 16-bit 44.1 kHz FLAC, made as the
 *                         Subsonic stand-in makes its files (SubsonicServer.flac); Range answered,
 *                         so the app's bytes=0-4095 probe reads a real STREAMINFO
 *
 * Files are made on first ask and kept in memory; standalone, every song's file is made in the
 * background from the start.
 * Add it in the app with the address http://127.0.0.1:<port> (plain http is taken on this machine
 * only). Standalone:
 *   mvn -B -q exec:java -Dmain.class=stubs.addon.LosslessAddonKt -Dexec.args=8795
 * Tests start it in-process with LosslessAddon.start(port = 0).
 */
package stubs.addon

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import stubs.catalogue.Catalogue
import stubs.catalogue.Track
import stubs.subsonic.SubsonicServer

/** A running stand-in; [url] is the address a user adds. */
class LosslessAddon private constructor(private val server: HttpServer, val name: String) : AutoCloseable {
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** The songs it holds: the catalogue's songs (no music videos). */
    val songs: List<Track> get() = Catalogue.tracks.filter { !it.video }

    /** Every request served (path and query), newest last. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            requests += path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
            val song = songs.firstOrNull { path == "/stream/${it.id}" || path == "/file/${it.id}.flac" }
            when {
                path == "/manifest.json" -> json(ex, 200, JSONObject().put("id", "klang.stand-in.lossless").put("name", name)
                    .put("version", "1.0.0").put("resources", JSONArray(listOf("search", "stream"))))
                path == "/search" -> json(ex, 200, JSONObject().put("tracks", JSONArray(songs
                    .filter { Catalogue.matches(q["q"].orEmpty(), it.title, artistOf(it), Catalogue.albumOf(it)?.title) }
                    .map { t -> JSONObject().put("id", t.id).put("title", t.title).put("artist", artistOf(t))
                        .put("album", Catalogue.albumOf(t)?.title).put("duration", t.seconds).put("format", "flac") })))
                song != null && path.startsWith("/stream/") -> json(ex, 200, JSONObject().put("url", "$url/file/${song.id}.flac")
                    .put("codec", "flac").put("bitDepth", 16).put("sampleRate", SubsonicServer.RATE))
                song != null -> file(ex, SubsonicServer.flac(song))
                else -> json(ex, 404, JSONObject().put("error", "Not found"))
            }
        } catch (e: Exception) {
            runCatching { json(ex, 500, JSONObject().put("error", e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun artistOf(t: Track) = Catalogue.artist(t.artistId)!!.name

    /** The file, with Range requests answered as 206. */
    private fun file(ex: HttpExchange, bytes: ByteArray) {
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) } ?: return send(ex, 200, "audio/flac", bytes)
        val from = range.groupValues[1].toIntOrNull() ?: 0
        val to = (range.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
        if (from >= bytes.size || from > to) {
            ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return ex.sendResponseHeaders(416, -1)
        }
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        send(ex, 206, "audio/flac", bytes.copyOfRange(from, to + 1))
    }

    private fun json(ex: HttpExchange, code: Int, body: JSONObject) = send(ex, code, "application/json; charset=UTF-8", body.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", bytes.size.toString())
            return ex.sendResponseHeaders(code, -1)
        }
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts the stand-in on loopback under [name]; port 0 picks a free port. */
        fun start(port: Int = 0, name: String = "Lossless stand-in"): LosslessAddon {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)
            val stub = LosslessAddon(http, name)
            http.createContext("/") { stub.handle(it) }
            http.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "addon-stub").apply { isDaemon = true } }
            http.start()
            return stub
        }
    }
}

/** Standalone start: the port is the first argument (default 8795). */
fun main(args: Array<String>) {
    val addon = LosslessAddon.start(args.firstOrNull()?.toIntOrNull() ?: 8795)
    Thread({ addon.songs.forEach { SubsonicServer.flac(it) } }, "addon-files").apply { isDaemon = true }.start()
    println("Lossless add-on stand-in on ${addon.url}; in the app add a source (Settings, Audio sources) with that address")
    Thread.currentThread().join()
}
