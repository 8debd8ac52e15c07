/*
 * Stand-in for LRCLIB (lrclib.net's public lyrics API, which can't be reached from here): a small
 * HTTP server on this machine that answers the two calls com.drameto.data.lyrics.LyricsRepository
 * makes, for the songs of the catalogue stand-in (stubs.catalogue.Catalogue):
 *  - GET /api/get?track_name=&artist_name=&duration= : the one record with that title and artist
 *    (case aside) whose length is within 2 s of duration (the closest), else 404;
 *  - GET /api/search?q= | track_name=[&artist_name=] : every record whose title and artist hold
 *    the words asked (q: each word in title or artist), as an array.
 * Records are shaped as LRCLIB's (id, trackName, artistName, duration, instrumental, plainLyrics,
 * syncedLyrics as LRC). Like LRCLIB it holds one record per version of a song: each length the
 * catalogue lists (song, music video) and the ~4 s tone the catalogue's media host really serves,
 * whose record holds the lines sung in those first seconds.
 *
 * Point the app at it with -Dklang.lrclib.host=http://127.0.0.1:<port>. Standalone:
 *   mvn -B -q compile exec:java -Dmain.class=stubs.lyrics.LrclibServerKt -Dexec.args=8792
 * Tests start it in-process with LrclibServer.start(port = 0).
 */
package stubs.lyrics

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.Locale
import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import stubs.catalogue.Catalogue
import stubs.catalogue.Media
import stubs.listen
import stubs.parseQuery
import stubs.send
import stubs.serve

/** A running stand-in; [base] is what klang.lrclib.host should hold. */
class LrclibServer private constructor(private val server: HttpServer) : AutoCloseable {
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    override fun close() = server.stop(0)

    /** One version of a song: its lines, each with its start in ms, timed to [seconds]. */
    private class Record(val id: Int, val title: String, val artist: String, val seconds: Int, val lines: List<Pair<Long, String>>) {
        fun json(): JsonObject = buildJsonObject {
            put("id", id)
            put("trackName", title)
            put("artistName", artist)
            put("duration", seconds.toDouble())
            put("instrumental", false)
            put("plainLyrics", lines.joinToString("\n") { it.second })
            put("syncedLyrics", lines.joinToString("\n") { (ms, text) ->
                "[%02d:%02d.%02d] %s".format(Locale.ROOT, ms / 60_000, ms / 1000 % 60, ms % 1000 / 10, text)
            })
        }
    }

    private fun handle(ex: HttpExchange) {
        val query = parseQuery(ex.requestURI.rawQuery).mapValues { it.value.trim() }
        val title = query["track_name"]
        val artist = query["artist_name"]
        val (status, body) = when (ex.requestURI.path.trimEnd('/')) {
            "/api/get" -> {
                val seconds = query["duration"]?.toDoubleOrNull()
                if (title == null || artist == null || seconds == null) 400 to error(400, "ValidationError", "track_name, artist_name and duration are required")
                else RECORDS.filter { same(it.title, title) && same(it.artist, artist) && abs(it.seconds - seconds) <= 2 }
                    .minByOrNull { abs(it.seconds - seconds) }?.let { 200 to it.json() }
                    ?: (404 to error(404, "TrackNotFound", "Failed to find specified track"))
            }
            "/api/search" -> {
                val q = query["q"]
                if (q.isNullOrEmpty() && title.isNullOrEmpty()) 400 to error(400, "ValidationError", "q or track_name is required")
                else 200 to JsonArray(RECORDS.filter { r ->
                    (q == null || words(q).all { it in words("${r.title} ${r.artist}") }) &&
                        (title == null || words(title).all { it in words(r.title) }) &&
                        (artist == null || words(artist).all { it in words(r.artist) })
                }.map { it.json() })
            }
            else -> 404 to error(404, "NotFound", "No such endpoint")
        }
        send(ex, status, "application/json", body)
    }

    companion object {
        /** The words of each catalogue song, one line each; the first four are sung in its first seconds. */
        private val WORDS = mapOf(
            "Glass Harbour" to "Boats come home in glass / The water holds its breath / Lights along the pier / Call the sailors in / Every window shines / I'll be waiting at the harbour",
            "Tidewater" to "Tidewater rising / Over the old stone road / Carry me slowly / Back to the shore / Salt in my hair / The tide knows my name",
            "Salt Lines" to "Draw me in salt lines / Across the kitchen floor / Nothing holds forever / Not even the sea / Say it like you mean it / Salt lines fade by morning",
            "Lighthouse Keeper" to "Keeper of the light / Turn the lamp around / Someone's out there sailing / Looking for the ground / Three long flashes / Bring them home tonight",
            "Lanterns" to "Paper lanterns / Floating up the hill / Every wish we made / Is burning still / Hold my hand / Until the last one's gone",
            "Cold Signal" to "Cold signal / Coming through the static / Frozen frequencies / Humming in the dark / Tune me in / I can hear you breathing",
            "Aurora Relay" to "Green across the sky / Passing on the light / Station after station / Through the polar night / Aurora relay / Carry it away",
            "Permafrost" to "Under the permafrost / Something keeps its heat / Buried in the silence / Waiting for the thaw / Dig a little deeper / Spring is coming back",
            "Sun Bureau" to "Welcome to the sun bureau / Take a number, take a seat / Everybody gets a summer / Everybody gets the heat / Stamp it gold / File it under forever",
            "Paper Kites" to "Paper kites / Over the roofs of town / Tug on the string / Don't let them come down / Higher and higher / We're running out of sky",
            "Golden Hour Office" to "Five o'clock and glowing / Golden hour office light / Close the laptop slowly / Everything's alright / Out the door / Into the evening",
            "Lemonade Weather" to "Lemonade weather / Sugar on the breeze / Sitting on the porch steps / Doing as we please / Squeeze the day / Till it's sweet",
        )

        /** The song whose tone record is synced in name only: all its lines share one time. */
        const val UNTIMED = "Lemonade Weather"

        /** When line [i] of a song [seconds] long starts: four in the first seconds, the rest spread to 85 %. */
        private fun at(i: Int, n: Int, seconds: Int): Long =
            if (i < 4) 500L + 900L * i else 12_000L + (seconds * 850L - 12_000L) * (i - 4) / maxOf(1, n - 5)

        private val RECORDS: List<Record> = run {
            var id = 0
            Catalogue.tracks.filter { it.title in WORDS }.flatMap { t ->
                val artist = Catalogue.artists.first { it.id == t.artistId }.name
                val lines = WORDS.getValue(t.title).split(" / ")
                listOf(t.seconds, Media.SECONDS).map { seconds ->
                    // The tone's record of UNTIMED has every line at 0:00, as some uploads have.
                    val untimed = t.title == UNTIMED && seconds == Media.SECONDS
                    Triple(t.title, artist, seconds) to lines.indices.map { (if (untimed) 0L else at(it, lines.size, t.seconds)) to lines[it] }
                }
            }.distinctBy { it.first }.map { (key, timed) ->
                Record(++id, key.first, key.second, key.third, timed.filter { it.first < key.third * 1000L })
            }
        }

        private fun same(a: String, b: String) = a.equals(b.trim(), ignoreCase = true)

        private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}']+")).filter { it.isNotEmpty() }.toSet()

        private fun error(code: Int, name: String, message: String) =
            buildJsonObject { put("code", code); put("name", name); put("message", message) }

        /** Starts a stand-in on 127.0.0.1:[port] (0 picks a free port). */
        fun start(port: Int = 0): LrclibServer {
            val http = listen(port)
            val stub = LrclibServer(http)
            http.serve("/api/", "lrclib-stub") { stub.handle(it) }
            return stub
        }
    }
}

fun main(args: Array<String>) {
    val server = LrclibServer.start(args.firstOrNull()?.toInt() ?: 8792)
    println("LRCLIB stand-in on ${server.base} (-Dklang.lrclib.host=${server.base})")
    Thread.currentThread().join()
}
