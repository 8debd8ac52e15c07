/*
 * Stand-in for the Radio Browser station directory (the *.api.radio-browser.info mirrors) that
 * com.drameto.data.radio.Radio talks to: a small HTTP server on this machine holding a handful of
 * stations and answering the JSON API subset the app calls, computed from the request:
 *   /json/stats                          the mirror check (PickServer)
 *   /json/stations/topclick/<n>          the n most clicked stations
 *   /json/stations/bytagexact/<tag>      stations carrying that tag ([] for an unknown tag)
 *   /json/stations/search                name (contains, any case), geo_lat/geo_long/geo_distance
 *                                        (metres), order (clickcount|name|bitrate), reverse, limit
 *   /json/url/<uuid>                     counts a click and answers the station's url
 * Each station's url_resolved is this server's own /stream/<uuid>: a 4 s sine tone encoded by the
 * catalogue stand-in's Media (AAC in MP4 or Opus in WebM, made when the server starts, Range
 * answered), so a station really plays and then ends; /favicon/<uuid>.png is a plain square.
 *
 * Point the app at it with -Dklang.radio.host=127.0.0.1:<port> (a host, no scheme: loopback is
 * reached over http). Standalone:
 *   mvn -q compile exec:java -Dmain.class=stubs.radio.RadioDirectoryKt -Dexec.args=8791
 * Tests start it in-process with RadioDirectory.start(port = 0).
 */
package stubs.radio

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import stubs.catalogue.Media
import stubs.catalogue.Track
import stubs.listen
import stubs.parseQuery
import stubs.ranged
import stubs.send
import stubs.serve

/** A running stand-in; [host] is what klang.radio.host (Radio.server) should hold. */
class RadioDirectory private constructor(private val server: HttpServer) : AutoCloseable {
    val port: Int get() = server.address.port
    val host: String get() = "127.0.0.1:$port"

    /** One station of the directory: where it is, what it plays, and its tone. */
    class Station(
        val uuid: String, val name: String, val country: String, val code: String, val tags: List<String>,
        val lat: Double, val lon: Double, val tone: Double, val format: Media.Format, var clicks: Int,
    )

    val stations = listOf(
        Station("9617a958-0601-11e8-ae97-52543be04c81", "Klang Pop Hits", "Germany", "DE", listOf("pop", "charts"), 52.52, 13.40, 440.0, Media.Format.AAC, 950),
        Station("96202f73-0601-11e8-ae97-52543be04c81", "Stand-in Rock Radio", "Finland", "FI", listOf("rock", "classic rock"), 60.17, 24.94, 330.0, Media.Format.OPUS, 720),
        Station("962c3b6e-0601-11e8-ae97-52543be04c81", "Loopback Jazz FM", "France", "FR", listOf("jazz", "blues"), 48.86, 2.35, 523.25, Media.Format.AAC, 610),
        Station("9631c3a4-0601-11e8-ae97-52543be04c81", "Sine Classical", "Austria", "AT", listOf("classical", "opera"), 48.21, 16.37, 392.0, Media.Format.OPUS, 480),
        Station("96371a8e-0601-11e8-ae97-52543be04c81", "Tone Electronic 24/7", "Netherlands", "NL", listOf("electronic", "dance", "pop"), 52.37, 4.90, 587.33, Media.Format.AAC, 350),
        Station("963c8e1c-0601-11e8-ae97-52543be04c81", "Localhost News & Talk", "United Kingdom", "GB", listOf("news", "talk"), 51.51, -0.13, 261.63, Media.Format.OPUS, 120),
    )

    /** Every request served (path and query), newest last. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    private val clickLock = Any()

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val query = parseQuery(ex.requestURI.rawQuery)
            requests += path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
            val by = compareByDescending<Station> { it.clicks }
            when {
                path == "/json/stats" -> send(ex, 200, "application/json", JSONObject(mapOf("status" to "OK", "stations" to stations.size)).toString())
                path.startsWith("/json/stations/topclick/") ->
                    list(ex, stations.sortedWith(by).take(path.substringAfterLast('/').toIntOrNull() ?: 100_000))
                path.startsWith("/json/stations/bytagexact/") -> {
                    val tag = path.removePrefix("/json/stations/bytagexact/")
                    list(ex, order(stations.filter { s -> s.tags.any { it.equals(tag, true) } }, query))
                }
                path == "/json/stations/search" -> {
                    val name = query["name"].orEmpty()
                    val lat = query["geo_lat"]?.toDoubleOrNull()
                    val lon = query["geo_long"]?.toDoubleOrNull()
                    val metres = query["geo_distance"]?.toDoubleOrNull()
                    list(ex, order(stations.filter { s ->
                        s.name.contains(name, true) &&
                            (lat == null || lon == null || metres == null || km(lat, lon, s.lat, s.lon) * 1000 <= metres)
                    }, query))
                }
                path.startsWith("/json/url/") -> {
                    val s = stations.firstOrNull { it.uuid == path.removePrefix("/json/url/") }
                        ?: return send(ex, 404, "application/json", JSONObject(mapOf("ok" to false, "message" to "did not find station with matching uuid")).toString())
                    synchronized(clickLock) { s.clicks++ }
                    send(ex, 200, "application/json", JSONObject(mapOf("ok" to true, "message" to "retrieved station url",
                        "stationuuid" to s.uuid, "name" to s.name, "url" to stream(s))).toString())
                }
                path.startsWith("/stream/") -> {
                    val s = stations.firstOrNull { it.uuid == path.removePrefix("/stream/") } ?: return send(ex, 404, "text/plain", "no such stream")
                    media(ex, s)
                }
                path.startsWith("/favicon/") -> send(ex, 200, "image/png", Media.art(path.removePrefix("/favicon/").removeSuffix(".png"), 128))
                else -> send(ex, 404, "text/plain", "not found")
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, "text/plain", e.toString()) }
        } finally {
            ex.close()
        }
    }

    /** The order, reverse and limit parameters as the directory reads them (default: by name). */
    private fun order(list: List<Station>, q: Map<String, String>): List<Station> {
        val sorted = when (q["order"]) {
            "clickcount" -> list.sortedBy { it.clicks }
            "bitrate" -> list.sortedBy { it.format.kbps }
            else -> list.sortedBy { it.name.lowercase() }
        }
        return (if (q["reverse"] == "true") sorted.reversed() else sorted).take(q["limit"]?.toIntOrNull() ?: 100_000)
    }

    /** Great-circle distance in km. */
    private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).let { it * it }
        return 2 * 6371.0 * asin(sqrt(a))
    }

    private fun stream(s: Station) = "http://$host/stream/${s.uuid}"

    private fun list(ex: HttpExchange, list: List<Station>) = send(ex, 200, "application/json", JSONArray(list.map { s ->
        JSONObject(mapOf(
            "stationuuid" to s.uuid, "name" to s.name, "url" to stream(s), "url_resolved" to stream(s),
            "homepage" to "http://$host/", "favicon" to "http://$host/favicon/${s.uuid}.png", "tags" to s.tags.joinToString(","),
            "country" to s.country, "countrycode" to s.code, "codec" to (if (s.format == Media.Format.AAC) "AAC" else "OPUS"),
            "bitrate" to s.format.kbps, "hls" to 0, "lastcheckok" to 1, "clickcount" to s.clicks, "geo_lat" to s.lat, "geo_long" to s.lon,
        ))
    }).toString())

    /** The station's tone, with Range requests answered as 206 (FFmpeg seeks to an MP4's index). */
    private fun media(ex: HttpExchange, s: Station) {
        ranged(ex, tone(s), s.format.mime.substringBefore(";"))
    }

    private fun tone(s: Station) = Media.bytes(Track("radio-${s.uuid}", s.name, "", Media.SECONDS, s.tone), s.format)

    companion object {
        /** Starts the stand-in on loopback; port 0 picks a free port. */
        fun start(port: Int = 0): RadioDirectory {
            val http = listen(port)
            val stub = RadioDirectory(http)
            // Encoded before serving: JavaCV opens grabbers and recorders under one lock, so a player
            // in the same JVM waiting on /stream would otherwise stall the encoder it waits for.
            stub.stations.forEach { stub.tone(it) }
            http.serve("/", "radio-stub") { stub.handle(it) }
            return stub
        }
    }
}

/** Standalone start: the port is the first argument (default 8791). */
fun main(args: Array<String>) {
    val server = RadioDirectory.start(args.firstOrNull()?.toIntOrNull() ?: 8791)
    println("Radio directory stand-in on http://${server.host}; start the app with -Dklang.radio.host=${server.host}")
    Thread.currentThread().join()
}
