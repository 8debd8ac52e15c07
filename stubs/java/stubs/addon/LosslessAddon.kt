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
 *   mvn -B -q exec:java -Dmain.class=stubs.addon.LosslessAddonKt -Dexec.args=8802
 * Tests start it in-process with LosslessAddon.start(port = 0).
 */
package stubs.addon

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import stubs.catalogue.Catalogue
import stubs.catalogue.Track
import stubs.listen
import stubs.parseQuery
import stubs.ranged
import stubs.send
import stubs.serve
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
            val q = parseQuery(ex.requestURI.rawQuery)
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
                song != null -> ranged(ex, SubsonicServer.flac(song), "audio/flac")
                else -> json(ex, 404, JSONObject().put("error", "Not found"))
            }
        } catch (e: Exception) {
            runCatching { json(ex, 500, JSONObject().put("error", e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun artistOf(t: Track) = Catalogue.artist(t.artistId)!!.name

    private fun json(ex: HttpExchange, code: Int, body: JSONObject) = send(ex, code, "application/json; charset=UTF-8", body.toString().toByteArray())

    companion object {
        /** Starts the stand-in on loopback under [name]; port 0 picks a free port. */
        fun start(port: Int = 0, name: String = "Lossless stand-in"): LosslessAddon {
            val http = listen(port)
            val stub = LosslessAddon(http, name)
            http.serve("/", "addon-stub") { stub.handle(it) }
            return stub
        }
    }
}

/** Standalone start: the port is the first argument (default 8802). */
fun main(args: Array<String>) {
    val addon = LosslessAddon.start(args.firstOrNull()?.toIntOrNull() ?: 8802)
    Thread({ addon.songs.forEach { SubsonicServer.flac(it) } }, "addon-files").apply { isDaemon = true }.start()
    println("Lossless add-on stand-in on ${addon.url}; in the app add a source (Settings, Audio sources) with that address")
    Thread.currentThread().join()
}
