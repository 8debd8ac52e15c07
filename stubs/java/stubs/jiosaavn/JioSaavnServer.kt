/*
 * Stand-in for JioSaavn's web API (www.jiosaavn.com/api.php) and its media host, which
 * com.drameto.desktop.JioSaavn asks for another copy of a song: a small HTTP server on this machine
 * holding the catalogue stand-in's songs (same titles, artists, albums and lengths, so
 * Addons.matches takes them), answering from the request:
 *   /api.php?__call=search.getResults&q=&p=&n=   the songs whose title, artist and album hold every
 *                                                 word of q, page p (from 1) of n, with the fields
 *                                                 the app reads (more_info: artistMap, album,
 *                                                 duration, a plain media_url ending _96.mp4)
 *   /media/<id>_<kbps>.mp4                        the song's whole length of its catalogue tone,
 *                                                 AAC in MP4 at that bitrate, Range answered
 * Files are made with FFmpeg (through JavaCV) on first ask and kept in memory; standalone, every
 * song's _320 file is made in the background from the start.
 *
 * Point the app at it with -Dklang.jiosaavn.host=http://127.0.0.1:<port>. Standalone:
 *   mvn -B -q exec:java -Dmain.class=stubs.jiosaavn.JioSaavnServerKt -Dexec.args=8794
 * Tests start it in-process with JioSaavnServer.start(port = 0) and make a song's file first with
 * media(track, 320): JavaCV opens grabbers and recorders under one lock (see SubsonicServer).
 */
package stubs.jiosaavn

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ShortBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.json.JSONArray
import org.json.JSONObject
import stubs.catalogue.Catalogue
import stubs.catalogue.Track

/** A running stand-in; [base] is what klang.jiosaavn.host should hold. */
class JioSaavnServer private constructor(private val server: HttpServer) : AutoCloseable {
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    /** Every request served (path and query), newest last. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            requests += path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
            val file = Regex("/media/(\\w+)_(\\d+)\\.mp4").matchEntire(path)
            when {
                path == "/api.php" && q["__call"] == "search.getResults" -> {
                    val found = songs.filter { Catalogue.matches(q["q"].orEmpty(), it.title, artistOf(it), Catalogue.albumOf(it)?.title) }
                    val n = q["n"]?.toIntOrNull() ?: 10
                    val page = found.drop(((q["p"]?.toIntOrNull() ?: 1) - 1).coerceAtLeast(0) * n).take(n)
                    send(ex, 200, "application/json", JSONObject().put("total", found.size).put("start", q["p"] ?: "1")
                        .put("results", JSONArray(page.map(::result))).toString())
                }
                path == "/api.php" -> send(ex, 400, "application/json", JSONObject().put("error", "unknown __call ${q["__call"]}").toString())
                file != null -> {
                    val song = songs.firstOrNull { it.id == file.groupValues[1] } ?: return send(ex, 404, "text/plain", "not found")
                    media(ex, media(song, file.groupValues[2].toInt().coerceIn(32, 320)))
                }
                else -> send(ex, 404, "text/plain", "not found")
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, "text/plain", e.toString()) }
        } finally {
            ex.close()
        }
    }

    private fun artistOf(t: Track) = Catalogue.artist(t.artistId)!!.name

    /** A song as a search result, in the shape JioSaavn's web API gives it. */
    private fun result(t: Track): JSONObject {
        val album = Catalogue.albumOf(t)?.title.orEmpty()
        return JSONObject().put("id", t.id).put("type", "song").put("title", t.title)
            .put("subtitle", "${artistOf(t)} - $album")
            .put("more_info", JSONObject().put("album", album).put("duration", t.seconds.toString())
                .put("media_url", "$base/media/${t.id}_96.mp4")
                .put("artistMap", JSONObject().put("primary_artists", JSONArray().put(JSONObject().put("name", artistOf(t))))))
    }

    /** The file, with Range requests answered as 206 (FFmpeg seeks so). */
    private fun media(ex: HttpExchange, bytes: ByteArray) {
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) } ?: return send(ex, 200, "audio/mp4", bytes)
        val from = range.groupValues[1].toIntOrNull() ?: 0
        val to = (range.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
        if (from >= bytes.size || from > to) {
            ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return ex.sendResponseHeaders(416, -1)
        }
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        send(ex, 206, "audio/mp4", bytes.copyOfRange(from, to + 1))
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: Any) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", if (type == "application/json") "$type; charset=UTF-8" else type)
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", bytes.size.toString())
            return ex.sendResponseHeaders(code, -1)
        }
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Mono at 22.05 kHz: a tone needs no more, and it is made four times sooner. */
        const val RATE = 22_050

        /** The songs it holds: the catalogue's songs (no music videos). */
        val songs: List<Track> get() = Catalogue.tracks.filter { !it.video }

        private val files = ConcurrentHashMap<String, ByteArray>()

        /** The song's whole length of tone as AAC in MP4 at [kbps], made once. */
        fun media(t: Track, kbps: Int): ByteArray = files.computeIfAbsent("${t.id}_$kbps") { encode(t, kbps) }

        private fun encode(t: Track, kbps: Int): ByteArray {
            val out = File.createTempFile("klang-jiosaavn-", ".mp4")
            try {
                FFmpegFrameRecorder(out, 1).apply {
                    format = "mp4"
                    audioCodec = avcodec.AV_CODEC_ID_AAC
                    sampleRate = RATE
                    audioBitrate = kbps * 1000
                    // FFmpeg's quick AAC search: a whole song's length is made in a few seconds.
                    setAudioOption("aac_coder", "fast")
                    start()
                    val samples = ShortArray(RATE * t.seconds) { i -> (Math.sin(2 * Math.PI * t.tone * i / RATE) * 8000).toInt().toShort() }
                    recordSamples(RATE, 1, ShortBuffer.wrap(samples))
                    stop()
                    release()
                }
                return out.readBytes()
            } finally {
                out.delete()
            }
        }

        /** Starts the stand-in on loopback; port 0 picks a free port. */
        fun start(port: Int = 0): JioSaavnServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)
            val stub = JioSaavnServer(http)
            http.createContext("/") { stub.handle(it) }
            http.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "jiosaavn-stub").apply { isDaemon = true } }
            http.start()
            return stub
        }
    }
}

/** Standalone start: the port is the first argument (default 8794). */
fun main(args: Array<String>) {
    val server = JioSaavnServer.start(args.firstOrNull()?.toIntOrNull() ?: 8794)
    Thread({ JioSaavnServer.songs.forEach { JioSaavnServer.media(it, 320) } }, "jiosaavn-media").apply { isDaemon = true }.start()
    println("JioSaavn stand-in on ${server.base}; start the app with -Dklang.jiosaavn.host=${server.base}")
    Thread.currentThread().join()
}
