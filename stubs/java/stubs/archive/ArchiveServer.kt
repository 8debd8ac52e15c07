/*
 * Stand-in for the Internet Archive (archive.org, which can't be reached from here): a small HTTP
 * server on this machine holding three LibriVox-style audiobooks, answering the calls
 * com.drameto.data.audiobooks.Audiobooks makes:
 *  - GET /advancedsearch.php?q=&fl[]=&sort[]=&rows=&page=&output=json : the books of the collection
 *    the query names, filtered by its title:(…) OR creator:(…) words, most downloaded first, one
 *    page of rows, with the fields asked for;
 *  - GET /metadata/<id> : the item's metadata and files (each chapter in two MP3 encodes, plus
 *    the item's other files); {} for an unknown item, as archive.org answers;
 *  - GET /download/<id>/<file> : a chapter's MP3 (a tone as long as the chapter, encoded by FFmpeg
 *    on first request), Range answered;
 *  - GET /services/img/<id> : the book's cover, a plain square PNG.
 *
 * Point the app at it with -Dklang.archive.host=http://127.0.0.1:<port>. Standalone:
 *   mvn -B -q exec:java -Dmain.class=stubs.archive.ArchiveServerKt -Dexec.args=8800
 * Tests start it in-process with ArchiveServer.start(port = 0).
 */
package stubs.archive

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import java.nio.ShortBuffer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.javacv.FFmpegFrameRecorder
import stubs.catalogue.Media
import stubs.listen
import stubs.ranged
import stubs.send
import stubs.serve

/** A running stand-in; [base] is what klang.archive.host should hold. */
class ArchiveServer private constructor(private val server: HttpServer) : AutoCloseable {
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    override fun close() = server.stop(0)

    class Chapter(val title: String, val seconds: Int)

    class Book(val id: String, val title: String, val creator: String, val description: String, val downloads: Int, val chapters: List<Chapter>) {
        val runtime: String get() = chapters.sumOf { it.seconds }.let { "%d:%02d:%02d".format(Locale.ROOT, it / 3600, it / 60 % 60, it % 60) }

        /** A chapter's file in one encode: "<id>_01_64kb.mp3". */
        fun file(n: Int, kbps: Int) = "%s_%02d_%dkb.mp3".format(Locale.ROOT, id, n, kbps)

        fun doc(fields: List<String>) = buildJsonObject {
            if ("identifier" in fields) put("identifier", id)
            if ("title" in fields) put("title", title)
            if ("creator" in fields) put("creator", creator)
            if ("runtime" in fields) put("runtime", runtime)
            if ("downloads" in fields) put("downloads", downloads)
        }
    }

    private val made = ConcurrentHashMap<String, ByteArray>()

    private fun query(ex: HttpExchange): List<Pair<String, String>> = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.map {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}']+")).filter { it.isNotEmpty() }

    /** The advanced search: "collection:<c> AND mediatype:audio[ AND (title:(w) OR creator:(w))]". */
    private fun search(params: List<Pair<String, String>>): JsonObject {
        val q = params.firstOrNull { it.first == "q" }?.second.orEmpty()
        val fields = params.filter { it.first == "fl[]" }.map { it.second }.ifEmpty { listOf("identifier") }
        val rows = params.firstOrNull { it.first == "rows" }?.second?.toIntOrNull() ?: 50
        val page = params.firstOrNull { it.first == "page" }?.second?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val inCollection = Regex("collection:(\\S+)").find(q)?.groupValues?.get(1) == COLLECTION && "mediatype:audio" in q
        val wanted = Regex("title:\\(([^)]*)\\)").find(q)?.groupValues?.get(1)?.let(::words).orEmpty()
        val found = BOOKS.filter { b -> inCollection && wanted.all { it in words(b.title) || it in words(b.creator) } }
            .sortedByDescending { it.downloads }
        return buildJsonObject {
            put("responseHeader", buildJsonObject { put("status", 0); put("QTime", 1) })
            put("response", buildJsonObject {
                put("numFound", found.size)
                put("start", (page - 1) * rows)
                put("docs", buildJsonArray { found.drop((page - 1) * rows).take(rows).forEach { add(it.doc(fields)) } })
            })
        }
    }

    private fun metadata(b: Book) = buildJsonObject {
        put("metadata", buildJsonObject {
            put("identifier", b.id)
            put("mediatype", "audio")
            put("collection", buildJsonArray { add(JsonPrimitive(COLLECTION)) })
            put("title", b.title)
            put("creator", b.creator)
            put("description", b.description)
            put("runtime", b.runtime)
        })
        put("files", buildJsonArray {
            b.chapters.forEachIndexed { i, c ->
                for (kbps in KBPS) add(buildJsonObject {
                    put("name", b.file(i + 1, kbps))
                    put("source", "derivative")
                    put("format", "${kbps}Kbps MP3")
                    put("title", c.title)
                    put("track", "${i + 1}/${b.chapters.size}")
                    put("length", "%.2f".format(Locale.ROOT, c.seconds.toDouble()))
                })
            }
            add(buildJsonObject { put("name", "${b.id}_files.xml"); put("source", "original"); put("format", "Metadata") })
            add(buildJsonObject { put("name", "cover.jpg"); put("source", "original"); put("format", "JPEG") })
        })
    }

    /** The chapter's tone as an MP3 at [kbps], made once. */
    private fun mp3(b: Book, n: Int, kbps: Int): ByteArray = made.computeIfAbsent(b.file(n, kbps)) {
        val out = File.createTempFile("klang-archive-", ".mp3")
        try {
            val hz = 220.0 + 40 * BOOKS.indexOf(b) + 55 * n
            FFmpegFrameRecorder(out, 2).apply {
                format = "mp3"
                audioCodec = avcodec.AV_CODEC_ID_MP3
                sampleRate = RATE
                audioBitrate = kbps * 1000
                start()
                val seconds = b.chapters[n - 1].seconds
                val samples = ShortArray(RATE * seconds * 2) { i -> (Math.sin(2 * Math.PI * hz * (i / 2) / RATE) * 8000).toInt().toShort() }
                recordSamples(RATE, 2, ShortBuffer.wrap(samples))
                stop()
                release()
            }
            out.readBytes()
        } finally {
            out.delete()
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val parts = path.trim('/').split('/')
        val book = parts.getOrNull(if (parts.firstOrNull() == "services") 2 else 1)?.let { id -> BOOKS.firstOrNull { it.id == id } }
        when {
            path == "/advancedsearch.php" -> send(ex, 200, "application/json", search(query(ex)).toString().toByteArray())
            parts.firstOrNull() == "metadata" && parts.size == 2 -> {
                // The book's files are made now, before a player asks for one: in-process, JavaCV's
                // FFmpeg lock is held by the player's open while it waits for the file.
                book?.let { b -> b.chapters.indices.forEach { i -> KBPS.forEach { mp3(b, i + 1, it) } } }
                send(ex, 200, "application/json", (book?.let(::metadata) ?: JsonObject(emptyMap())).toString().toByteArray())
            }
            parts.firstOrNull() == "download" && book != null && parts.size == 3 -> {
                val file = parts[2]
                val hit = book.chapters.indices.flatMap { i -> KBPS.map { k -> Triple(i + 1, k, book.file(i + 1, k)) } }.firstOrNull { it.third == file }
                if (hit == null) send(ex, 404, "text/plain", "Not found".toByteArray()) else ranged(ex, mp3(book, hit.first, hit.second), "audio/mpeg")
            }
            path.startsWith("/services/img/") && book != null -> send(ex, 200, "image/png", Media.art(book.id, 300))
            else -> send(ex, 404, "text/plain", "Not found".toByteArray())
        }
    }

    companion object {
        private const val COLLECTION = "librivoxaudio"
        private const val RATE = 44_100
        private val KBPS = listOf(64, 128)

        /** The collection; chapters are tens of seconds long, so a place within one can be resumed. */
        val BOOKS = listOf(
            Book("lighthouse_wren_point_1105_librivox", "The Lighthouse at Wren Point by Eleanor Marsh", "Marsh, Eleanor (1850-1921)",
                "A keeper's year on a rock in the northern sea.<br>Read for LibriVox by volunteers &amp; friends.", 5_200,
                listOf(Chapter("Chapter 1 - The Rock", 30), Chapter("Chapter 2 - Winter Lamps", 40), Chapter("Chapter 3 - The Relief Boat", 35))),
            Book("tales_north_wind_0907_librivox", "Tales of the North Wind", "Holm, Anders",
                "Seven short tales told by the wind.", 3_100,
                listOf(Chapter("The Wind at the Door", 32), Chapter("The Salt Mill", 28))),
            Book("letters_from_a_garden_librivox", "Letters from a Garden", "Ashdown, Mary; LibriVox Volunteers",
                "Letters written over one summer.", 1_800,
                listOf(Chapter("June", 25), Chapter("July", 25), Chapter("August", 25))),
        )

        /** Starts a stand-in on 127.0.0.1:[port] (0 picks a free port). */
        fun start(port: Int = 0): ArchiveServer {
            val http = listen(port)
            val stub = ArchiveServer(http)
            http.serve("/", "archive-stub") { stub.handle(it) }
            return stub
        }
    }
}

fun main(args: Array<String>) {
    val server = ArchiveServer.start(args.firstOrNull()?.toInt() ?: 8800)
    println("Internet Archive stand-in on ${server.base} (-Dklang.archive.host=${server.base})")
    Thread.currentThread().join()
}
