/*
 * Stand-in for the SponsorBlock API (sponsor.ajay.app, which can't be reached from here): a small
 * HTTP server on this machine answering the one call com.drameto.desktop.SponsorBlock makes,
 *   GET /api/skipSegments?videoID=<id>&categories=["music_offtopic",...]
 * for the music videos of the catalogue stand-in (stubs.catalogue.Catalogue). Each has a talk
 * intro (music_offtopic) over its first second and a "subscribe" ask (interaction) in the middle,
 * timed to the ~4 s tone the catalogue's media host serves (videoDuration); only the categories
 * asked for are answered, and a video with none of them gets 404, as the API does.
 *
 * Point the app at it with -Dklang.sponsorblock.host=http://127.0.0.1:<port>. Standalone:
 *   mvn -B -q exec:java -Dmain.class=stubs.sponsorblock.SponsorBlockServerKt -Dexec.args=8796
 * Tests start it in-process with SponsorBlockServer.start(port = 0).
 */
package stubs.sponsorblock

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import stubs.catalogue.Catalogue
import stubs.catalogue.Media
import stubs.listen
import stubs.parseQuery
import stubs.send
import stubs.serve

/** A running stand-in; [base] is what klang.sponsorblock.host should hold. */
class SponsorBlockServer private constructor(private val server: HttpServer) : AutoCloseable {
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val query = parseQuery(ex.requestURI.rawQuery)
        val id = query["videoID"]
        val asked = query["categories"]?.let { JSONArray(it).map { c -> c.toString() }.toSet() } ?: setOf("sponsor")
        val found = if (id == null || Catalogue.tracks.none { it.id == id && it.video }) emptyList()
        else SEGMENTS.filter { it.first in asked }.mapIndexed { i, (category, from, to) ->
            JSONObject().put("segment", JSONArray().put(from).put(to)).put("UUID", "$id-$i").put("category", category)
                .put("actionType", "skip").put("videoDuration", Media.SECONDS.toDouble())
        }
        val (status, body) = if (id == null) 400 to "videoID is required" else if (found.isEmpty()) 404 to "Not Found" else 200 to JSONArray(found).toString()
        send(ex, status, if (status == 200) "application/json" else "text/plain", body)
    }

    companion object {
        /** Category, start and end (s) of each segment of a catalogue music video. */
        private val SEGMENTS = listOf(Triple("music_offtopic", 0.0, 1.0), Triple("interaction", 2.0, 2.5))

        fun start(port: Int = 0): SponsorBlockServer {
            val http = listen(port)
            return SponsorBlockServer(http).also { stub -> http.serve("/api/", "sponsorblock-stub") { stub.handle(it) } }
        }
    }
}

fun main(args: Array<String>) {
    val server = SponsorBlockServer.start(args.firstOrNull()?.toInt() ?: 8796)
    println("SponsorBlock stand-in on ${server.base} (-Dklang.sponsorblock.host=${server.base})")
    Thread.currentThread().join()
}
