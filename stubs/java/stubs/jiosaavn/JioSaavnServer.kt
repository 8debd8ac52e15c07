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
 *   mvn -B -q exec:java -Dmain.class=stubs.jiosaavn.JioSaavnServerKt -Dexec.args=8801
 * Tests start it in-process with JioSaavnServer.start(port = 0) and make a song's file first with
 * media(track, 320): JavaCV opens grabbers and recorders under one lock (see SubsonicServer).
 */
package stubs.jiosaavn

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.ShortBuffer
import java.util.concurrent.ConcurrentHashMap
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.json.JSONArray
import org.json.JSONObject
import stubs.catalogue.Catalogue
import stubs.catalogue.Track
import stubs.listen
import stubs.parseQuery
import stubs.ranged
import stubs.send
import stubs.serve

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
            val q = parseQuery(ex.requestURI.rawQuery)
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
                    ranged(ex, media(song, file.groupValues[2].toInt().coerceIn(32, 320)), "audio/mp4")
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
            val http = listen(port)
            val stub = JioSaavnServer(http)
            http.serve("/", "jiosaavn-stub") { stub.handle(it) }
            return stub
        }
    }
}

/** Standalone start: the port is the first argument (default 8801). */
fun main(args: Array<String>) {
    val server = JioSaavnServer.start(args.firstOrNull()?.toIntOrNull() ?: 8801)
    Thread({ JioSaavnServer.songs.forEach { JioSaavnServer.media(it, 320) } }, "jiosaavn-media").apply { isDaemon = true }.start()
    println("JioSaavn stand-in on ${server.base}; start the app with -Dklang.jiosaavn.host=${server.base}")
    Thread.currentThread().join()
}
