/*
 * Stand-in for the iTunes Search API (itunes.apple.com/search, which can't be reached from here):
 * a small HTTP server on this machine that answers the one call com.drameto.data.metadata.ArtistGenres
 * makes, GET /search?term=&media=music&entity=musicArtist&limit=&country=, for the artists of the
 * catalogue stand-in (stubs.catalogue.Catalogue), each filed under a genre:
 *  - every artist whose name holds each word of term (case and accents aside), up to limit, shaped
 *    as iTunes' artist results (wrapperType, artistType, artistName, artistId, primaryGenreName);
 *  - entity other than musicArtist, or media other than music, finds nothing; no term is a 400.
 *
 * Point the app at it with -Dklang.itunes.host=http://127.0.0.1:<port>. Standalone:
 *   mvn -B -q exec:java -Dmain.class=stubs.itunes.ItunesSearchServerKt -Dexec.args=8797
 * Tests start it in-process with ItunesSearchServer.start(port = 0).
 */
package stubs.itunes

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.text.Normalizer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import stubs.catalogue.Catalogue
import stubs.listen
import stubs.parseQuery
import stubs.serve

/** A running stand-in; [base] is what klang.itunes.host should hold. */
class ItunesSearchServer private constructor(private val server: HttpServer) : AutoCloseable {
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val query = parseQuery(ex.requestURI.rawQuery).mapValues { it.value.trim() }
        val term = query["term"]
        val (code, body) = if (term.isNullOrBlank()) {
            400 to buildJsonObject { put("errorMessage", "Invalid value(s) for key(s): [term]") }
        } else {
            val wanted = words(term)
            val artists = if (query["entity"] != "musicArtist" || (query["media"] ?: "all") !in setOf("music", "all")) emptyList()
            else Catalogue.artists.filter { words(it.name).containsAll(wanted) }.take(query["limit"]?.toIntOrNull() ?: 50)
            200 to buildJsonObject {
                put("resultCount", artists.size)
                put("results", JsonArray(artists.map { a ->
                    buildJsonObject {
                        put("wrapperType", "artist")
                        put("artistType", "Artist")
                        put("artistName", a.name)
                        put("artistId", a.id.hashCode().toLong() and 0xffffffffL)
                        put("primaryGenreName", GENRES[a.name] ?: "Music")
                    }
                }))
            }
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "text/javascript; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The genre each catalogue artist is filed under, in iTunes' own labels. */
        private val GENRES = mapOf("Aria Vale" to "Pop", "Kito Marlow" to "Pop", "Northbound Echo" to "Electronic",
            "Juniper Lane" to "Pop", "Mina Solace" to "Pop", "The Marigolds" to "Pop", "Felix Arden" to "Pop")

        private fun words(s: String) = Normalizer.normalize(s, Normalizer.Form.NFKD).replace(Regex("\\p{M}+"), "")
            .lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

        /** Starts a stand-in on 127.0.0.1:[port] (0 picks a free port). */
        fun start(port: Int = 0): ItunesSearchServer {
            val http = listen(port)
            return ItunesSearchServer(http).also { stub -> http.serve("/search", "itunes-stub") { stub.handle(it) } }
        }
    }
}

fun main(args: Array<String>) {
    val server = ItunesSearchServer.start(args.firstOrNull()?.toInt() ?: 8797)
    println("iTunes Search stand-in on ${server.base} (-Dklang.itunes.host=${server.base})")
    Thread.currentThread().join()
}
