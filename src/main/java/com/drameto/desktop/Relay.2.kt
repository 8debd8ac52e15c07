/*
 * Runs a loopback HTTP server that relays four kinds of content to a local player: song streams,
 * video-only streams, proxied remote addresses and decrypted sealed files. Public functions such
 * as addressOf, videoAddress, web, file and input build loopback addresses, and the first one
 * starts the server. The four serve handlers answer those addresses on the server's threads,
 * sharing the token maps, the video cache and the Http client. Song and video handlers look up
 * their upstream address, probe its length, then copy the asked-for byte range a piece at a time.
 * Web requests are proxied with resumption, and sealed files are decrypted and seeked locally.
 */
package com.drameto.desktop

import com.drameto.data.Http
import com.drameto.data.settings.AppSettings
import com.drameto.data.storage.SealedFile
import com.drameto.data.storage.SealedInputStream
import com.drameto.data.storage.SealedReader
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * A small loopback server that hands songs, videos, remote addresses and sealed
 * files to players, with the length up front and Range support for seeking.
 *
 * Nothing listens outside the machine, and only a song id in the right shape is
 * answered - it is not an open door to the web.
 */
object Relay {
    /** Bytes fetched from upstream per request. */
    private const val PIECE = 1L shl 20

    /**
     * Lazy, so the first call that needs the port creates and starts the server; every address
     * this object builds reads the port from it.
     */
    private val server: HttpServer by lazy {
        // Port 0 lets the system choose a free port, and binding the loopback address keeps it off
        // other machines; 16 is the backlog of pending connections.
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16).apply {
            // Each concurrent exchange runs on its own cached thread, and the threads are daemons
            // so an open relay does not keep the JVM alive.
            executor = Executors.newCachedThreadPool { Thread(it, "relay").apply { isDaemon = true } }
            // The finally closes the exchange even when the handler throws or returns early after
            // sending only headers.
            createContext("/song/") { exchange -> try { serve(exchange) } finally { exchange.close() } }
            createContext("/video/") { exchange -> try { serveVideo(exchange) } finally { exchange.close() } }
            createContext("/web/") { exchange -> try { serveWeb(exchange) } finally { exchange.close() } }
            createContext("/file/") { exchange -> try { serveFile(exchange) } finally { exchange.close() } }
            start()
        }
    }

    /** Sealed files being served, named by random tokens rather than paths so
     *  the port serves only what was asked for. Bounded, least-recently-used. */
    private val files: MutableMap<String, File> = object : LinkedHashMap<String, File>(64, 0.75f, true) {
        // The map is built in access order, so reads count as use. Once size passes MAX_WEB, the
        // least recently used token is dropped and its address stops answering.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, File>): Boolean =
            size > MAX_WEB
    }

    /** Remote addresses proxied on demand, named the same way and held under the
     *  same bound; an evicted address also loses its entry in [webNames]. */
    private val webAddresses: MutableMap<String, String> = object : LinkedHashMap<String, String>(64, 0.75f, true) {
        // The also keeps the eviction decision unchanged while removing the reverse entry, keyed
        // by the evicted url, so the two maps stay in step.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean =
            (size > MAX_WEB).also { if (it) webNames.remove(eldest.value) }
    }
    /** Each address's token, so one address has one name - and so a rewritten
     *  HLS playlist that names the same addresses again gets the addresses it
     *  has already been given, instead of a new one per fetch. */
    private val webNames = HashMap<String, String>()
    /**
     * The same bound covers both sealed-file tokens and web tokens, each map separately.
     */
    private const val MAX_WEB = 4096
    private val random = SecureRandom()
    /**
     * Exactly eleven characters from letters, digits, underscore and hyphen, so a path carrying
     * dots or slashes never reaches the stream lookup.
     */
    private val VIDEO_ID = Regex("[A-Za-z0-9_-]{11}")

    /** The address another process fetches [videoId] from. */
    fun addressOf(videoId: String, kind: Streams.Kind = Streams.Kind.AAC): String =
        "http://127.0.0.1:${server.address.port}/song/$videoId.${kind.extension}"

    /** Where to open [address] from: sealed files and remote addresses go through
     *  the relay; anything else - plain files, playlists - passes through untouched. */
    fun input(address: String): String = when {
        // Remote addresses are tested first, so a URL with a scheme never reaches the file-system
        // check.
        isWeb(address) -> web(address)
        // sealedFile is called twice here; the second call repeats the same disk check to get the
        // non-null File.
        sealedFile(address) != null -> file(sealedFile(address)!!)
        else -> address
    }

    /** The sealed file [address] names, or null - anything remote or plain is
     *  handed on as is. */
    fun sealedFile(address: String): File? = runCatching {
        // runCatching is inline, so this return leaves sealedFile with null for any non-file
        // scheme.
        if (address.contains("://") && !address.startsWith("file:", true)) return null
        // A file: URI is parsed as a URI, anything else as a plain path; a malformed URI throws
        // and the runCatching turns that into null.
        val local = if (address.startsWith("file:", true)) File(URI(address)) else File(address)
        local.takeIf { it.isFile && SealedFile.isSealed(it) }
    }.getOrNull()

    /** A loopback address serving [file] decrypted, under a random token. */
    fun file(file: File): String {
        // Sixteen random bytes each formatted as two hex digits give a 32-character token, so it
        // cannot be guessed from the file's path.
        val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        // The absolute form is stored so the file resolves the same way whenever the token is
        // later served.
        synchronized(files) { files[token] = file.absoluteFile }
        return "http://127.0.0.1:${server.address.port}/file/$token"
    }

    /**
     * Answers a file token by decrypting the sealed file through SealedInputStream and sending the
     * byte range the player asked for.
     */
    private fun serveFile(exchange: HttpExchange) {
        // Whatever follows the prefix is taken as the token; an unknown or evicted token gets 404.
        val token = exchange.requestURI.path.removePrefix("/file/")
        val target = synchronized(files) { files[token] }
        if (target == null) return exchange.sendResponseHeaders(404, -1)
        // A file that cannot be opened as sealed, for example one deleted since it was registered,
        // is answered 404 rather than throwing.
        val stream = runCatching { SealedInputStream(SealedReader(target)) }.getOrNull()
            ?: return exchange.sendResponseHeaders(404, -1)
        // use closes the decrypting stream on every return path, including a player that hangs up
        // mid-copy.
        stream.use { source ->
            val total = source.length
            val requested = exchange.requestHeaders.getFirst("Range")
            // A null range from Ranges.parse means the request cannot be satisfied, answered 416
            // with the total size, as the HTTP range rules require.
            val range = Ranges.parse(requested, total)
            if (range == null) {
                exchange.responseHeaders.add("Content-Range", "bytes */$total")
                return exchange.sendResponseHeaders(416, -1)
            }
            val (first, last) = range
            val size = last - first + 1
            exchange.responseHeaders.add("Accept-Ranges", "bytes")
            exchange.responseHeaders.add("Content-Type", "application/octet-stream")
            // Content-Range and status 206 are used only when the player sent a Range header;
            // otherwise the same slice goes out as a plain 200.
            if (requested != null) exchange.responseHeaders.add("Content-Range", "bytes $first-$last/$total")
            if (exchange.requestMethod == "HEAD") {
                exchange.responseHeaders.add("Content-Length", size.toString())
                // HEAD gets the headers and length but -1 tells HttpServer there is no body.
                return exchange.sendResponseHeaders(if (requested != null) 206 else 200, -1)
            }
            // A size of zero is sent as -1, meaning no body, because HttpServer reads a zero
            // length as chunked.
            exchange.sendResponseHeaders(if (requested != null) 206 else 200, if (size > 0) size else -1)
            // Seeking moves the decrypting stream to the first asked-for plaintext byte before
            // copying.
            source.seek(first)
            val output = exchange.responseBody
            val buffer = ByteArray(64 * 1024)
            var left = size
            while (left > 0) {
                // Each read is capped by what is left, so with size 100000 the reads are 65536 and
                // then 34464 bytes.
                val read = source.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (read < 0) break
                try {
                    output.write(buffer, 0, read)
                    left -= read
                } catch (_: IOException) {
                    return
                }
            }
        }
    }

    /** Whether [address] is one this relay hands out. */
    fun owns(address: String): Boolean =
        address.startsWith("http://127.0.0.1:${server.address.port}/")

    /** A loopback address that serves [url]. The same address for the same url
     *  comes back, whatever asks for it, so addresses a rewritten playlist names
     *  again keep mapping back here. */
    fun web(url: String): String {
        // One lock guards both webAddresses and webNames, so the two maps are always updated
        // together.
        val token = synchronized(webAddresses) {
            // Reading the existing token from webAddresses marks it as recently used in the
            // access-ordered map, so a url that keeps being asked for is not evicted.
            webNames[url]?.also { webAddresses[it] } ?: run {
                val fresh = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                webAddresses[fresh] = url
                webNames[url] = fresh
                fresh
            }
        }
        // The token alone names the url; the url itself never appears in the loopback address.
        return "http://127.0.0.1:${server.address.port}/web/$token"
    }

    /** Hands one of [web]'s addresses to whoever asked for it, carrying Range
     *  through so the player can seek. */
    private fun serveWeb(exchange: HttpExchange) {
        // A token no longer in webAddresses, unknown or evicted, is answered 404.
        val token = exchange.requestURI.path.removePrefix("/web/")
        val url = synchronized(webAddresses) { webAddresses[token] }
                ?: return exchange.sendResponseHeaders(404, -1)
        val range = exchange.requestHeaders.getFirst("Range")
        // The player's method and Range go upstream through webRequest; a failure to connect at
        // all becomes 502.
        val response = runCatching { Http.client.newCall(webRequest(url, range, exchange.requestMethod)).execute() }
            .getOrElse {
                // Only a redacted form of the url is logged.
                System.err.println("Relay: ${redactAddress(url)} failed: ${it.javaClass.simpleName}")
                return exchange.sendResponseHeaders(502, -1)
            }
        response.use { upstream ->
            if (!upstream.isSuccessful) {
                System.err.println("Relay: ${redactAddress(url)} answered ${upstream.code}")
                // An upstream error status is passed on to the player with no body.
                return exchange.sendResponseHeaders(upstream.code, -1)
            }
            // A playlist is read and rewritten before it leaves: its entries point
            // at addresses the player must come back here for. Anything else - and
            // any playlist too large to hold - passes below.
            val type = upstream.header("Content-Type")
            // Only a whole-body GET is rewritten, since a ranged slice of a playlist could not be
            // parsed.
            if (exchange.requestMethod == "GET" && (range == null || range == "bytes=0-")
                    && (type?.contains("mpegurl", ignoreCase = true) == true
                        || url.substringBefore('?').endsWith(".m3u8"))) {
                // Read at most 2 MiB and one byte more, to tell whether it fits.
                val source = upstream.body.source()
                // source.request pulls up to 2097153 bytes into the buffer, one past 2 MiB, so a
                // buffer of 2097153 shows the playlist is too large.
                source.request(2_097_153L)
                if (source.buffer.size <= 2_097_152L) {
                    // peek reads without consuming, so if the text is not rewritten the same bytes
                    // still stream out below.
                    val text = source.peek().readUtf8()
                    if (HlsPlaylist.isPlaylist(type, url, text)) {
                        // Every address the playlist names is rewritten through web, so the
                        // player's later fetches come back through this relay.
                        val rewritten = HlsPlaylist.rewrite(text, url, ::web).toByteArray()
                        exchange.responseHeaders.add("Content-Type", "application/vnd.apple.mpegurl")
                        exchange.sendResponseHeaders(200, rewritten.size.toLong())
                        return exchange.responseBody.write(rewritten)
                    }
                }
            }
            // Only these headers are passed on.
            for (header in listOf("Content-Type", "Content-Range", "Accept-Ranges")) {
                // Upstream headers other than these three never reach the player.
                upstream.header(header)?.let { exchange.responseHeaders.add(header, it) }
            }
            val length = upstream.body.contentLength()
            if (exchange.requestMethod == "HEAD") {
                // An unknown length, which is -1, is left out of a HEAD answer.
                if (length >= 0) exchange.responseHeaders.add("Content-Length", length.toString())
                return exchange.sendResponseHeaders(upstream.code, -1)
            }
            // Zero tells HttpServer to send a chunked body, which covers both an unknown length
            // and an empty one.
            exchange.sendResponseHeaders(upstream.code, if (length > 0) length else 0)
            val output = exchange.responseBody
            // Where this exchange starts in the source, and how much of it has gone
            // out, so a broken connection can be picked up from there. Only answers
            // with a stated length can be resumed.
            val start = if (upstream.code == 206) upstream.header("Content-Range")
                ?.removePrefix("bytes ")?.substringBefore('-')?.toLongOrNull() else 0L
            // For example, a 206 with Content-Range "bytes 1000-1999/5000" gives start 1000, and a
            // 200 gives start 0; a 206 with a range that cannot be read gives null and cannot
            // resume.
            val resumable = length > 0 && start != null
                    && (upstream.code == 206 || upstream.header("Accept-Ranges") == "bytes")
            // Counts the bytes already written to the player, from which a resumed request
            // computes its offset.
            var sent = 0L
            // Starts as the first upstream body and is replaced by each resumed connection's body.
            var body = upstream.body.byteStream()
            // The connection currently open for this exchange, if any - held so it
            // can be closed when the exchange ends, not dropped when it resumes.
            var current: Response? = null
            // Counts reconnects, capped at WEB_RESUMES for the whole exchange.
            var resumes = 0
            // The finally closes the most recent resumed connection; the first response is closed
            // by the surrounding use.
            try {
            val buffer = ByteArray(64 * 1024)
            // With an unknown length, the loop runs until the body reports end of stream.
            while (length < 0 || sent < length) {
                val read = try { body.read(buffer) } catch (failure: IOException) {
                    // The connection broke part way through and there is more to
                    // send: take up where it left off.
                    if (!resumable || resumes >= WEB_RESUMES) return
                    // start is non-null on this path because resumable requires it.
                    resumes++
                    current?.close()
                    // With start 1000, length 1000 and 400 bytes sent, the new request asks for
                    // bytes=1400-1999.
                    val from = start!! + sent
                    current = runCatching {
                        Http.client.newCall(webRequest(url, "bytes=$from-${start + length - 1}", "GET")).execute()
                    }.getOrNull() ?: return
                    // The resumed answer is used only if it is a 206 beginning at exactly the byte
                    // asked for; anything else would splice the wrong bytes into the stream.
                    if (current.code != 206
                            || current.header("Content-Range")?.startsWith("bytes $from-") != true)
                        return
                    body = current.body.byteStream()
                    continue
                }
                // An early end of stream ends the exchange without another resume.
                if (read < 0) return
                try {
                    output.write(buffer, 0, read)
                    sent += read
                } catch (_: IOException) {
                    return
                }
            }
            } finally { current?.close() }
        }
    }

    /**
     * Builds the upstream request for a proxied address; without a HEAD method it stays the
     * default GET.
     */
    private fun webRequest(url: String, range: String?, method: String): Request =
        Request.Builder().url(url).apply {
            // A fixed header set, not everything the player sends: only the Range,
            // if any, is passed on.
            if (range != null) header("Range", range)
            if (method == "HEAD") head()
        }.build()
    /**
     * At most five reconnects per exchange before a broken upstream ends it.
     */
    private const val WEB_RESUMES = 5

    /**
     * Answers a song address: the extension picks the stream kind and the rest must be a
     * well-formed id before any upstream lookup runs.
     */
    private fun serve(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix("/song/")
        // The first kind whose extension ends the name is used; a name with no known extension
        // gets 404.
        val kind = Streams.Kind.entries.firstOrNull { name.endsWith(".${it.extension}") }
                ?: return exchange.sendResponseHeaders(404, -1)
        val videoId = name.removeSuffix(".${kind.extension}").takeIf { it.matches(VIDEO_ID) }
                ?: return exchange.sendResponseHeaders(404, -1)

        // runBlocking ties this handler thread to the suspending lookup, and any failure becomes
        // 502.
        var stream = runCatching { runBlocking { Streams.resolve(videoId, kind = kind) } }.getOrElse {
            System.err.println("Relay: no stream for $videoId: $it")
            return exchange.sendResponseHeaders(502, -1)
        }
        // A stream that refuses is dropped from the cache and looked up once more.
        val total = runCatching { length(stream.url) }.getOrElse { refusal ->
            System.err.println("Relay: $videoId refused ($refusal), looking again")
            Streams.forget(videoId)
            stream = runCatching { runBlocking { Streams.resolve(videoId, kind = kind) } }.getOrNull()
                ?: return exchange.sendResponseHeaders(502, -1)
            runCatching { length(stream.url) }.getOrElse {
                System.err.println("Relay: $videoId refused again ($it)")
                return exchange.sendResponseHeaders(502, -1)
            }
        }

        // The Range header is parsed against the probed total, not against anything upstream
        // reports later.
        val range = Ranges.parse(exchange.requestHeaders.getFirst("Range"), total)
        if (range == null) {
            exchange.responseHeaders.add("Content-Range", "bytes */$total")
            return exchange.sendResponseHeaders(416, -1)
        }
        val (first, last) = range

        val size = last - first + 1
        exchange.responseHeaders.add("Content-Type", stream.mimeType)
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        // Status 206 and Content-Range are sent only when a Range header came in.
        val asked = exchange.requestHeaders.getFirst("Range") != null
        if (asked) exchange.responseHeaders.add("Content-Range", "bytes $first-$last/$total")
        // The slice size is declared up front, so the player knows the length before any piece is
        // fetched.
        exchange.sendResponseHeaders(if (asked) 206 else 200, size)
        if (exchange.requestMethod == "HEAD") return

        // Pass the asked-for slice through, fetched upstream a piece at a time.
        val output = exchange.responseBody
        // Copies the slice from first to last upstream, one PIECE at a time.
        var at = first
        while (at <= last) {
            // With first 0 and last 2500000, pieces are 0-1048575, 1048576-2097151 and
            // 2097152-2500000.
            val end = minOf(last, at + PIECE - 1)
            val piece = Request.Builder().url(stream.url).header("Range", "bytes=$at-$end").build()
            Http.client.newCall(piece).execute().use { upstream ->
                if (!upstream.isSuccessful) {
                    // A stream that has dropped is evicted, so the next request
                    // for this track looks again instead of replaying it.
                    Streams.forget(videoId)
                    return
                }
                // Each piece's body goes straight to the player; a copy failure ends the exchange.
                runCatching { upstream.body.byteStream().copyTo(output) }
                    .onFailure { return }   // the player hung up
            }
            // The next piece starts one past this one's end, so the pieces meet with no gap or
            // overlap.
            at = end + 1
        }
    }

    /** Asks for the first byte only, to learn how far there is to go. */
    private fun length(url: String): Long {
        // A one-byte range keeps the probe small while still getting Content-Range back.
        val probe = Request.Builder().url(url).header("Range", "bytes=0-0").build()
        Http.client.newCall(probe).execute().use {
            // An unsuccessful answer throws, which the callers catch to look the stream up again.
            check(it.isSuccessful) { "refused: ${it.code}" }
            // From "bytes 0-0/5000" the total is 5000; without Content-Range a positive body
            // length is used, and otherwise the probe fails.
            return it.header("Content-Range")?.substringAfter('/')?.toLongOrNull()
                ?: it.body.contentLength().takeIf { length -> length > 0 }
                ?: error("no length")
        }
    }

    /**
     * Keyed by "id/quality", each entry holds when the lookup ran and the url found, or null if
     * none was found, so failed lookups are cached too.
     */
    private val videos = ConcurrentHashMap<String, Pair<Long, String?>>()

    /** The address for [videoId]'s video in [quality] vertical lines, served the
     *  same way audio is - one address for the whole track, so the player can jump
     *  anywhere. */
    fun videoAddress(videoId: String, quality: Int = AppSettings.ui.value.videoQuality): String =
        "http://127.0.0.1:${server.address.port}/video/$videoId.mp4?q=$quality"

    /** The video-only stream for [videoId] in [quality] lines, resolved once and
     *  kept for half an hour. [fresh] skips the cache. */
    private fun videoStream(videoId: String, quality: Int, fresh: Boolean): String? {
        // One cache entry per id and quality pair, so each quality is looked up separately.
        val key = "$videoId/$quality"
        // Entries are reused for 1800000 ms, which is thirty minutes, unless fresh is set.
        val cached = videos[key]?.takeIf { !fresh && System.currentTimeMillis() - it.first < 30 * 60_000 }
        if (cached != null) return cached.second
        // A failed resolution is stored as null with its time and returned as null.
        val resolved = runCatching { runBlocking { Streams.resolveVideo(videoId, quality) } }.getOrNull()
        // The current time is stored with the result, and the freshness check compares against it.
        videos[key] = System.currentTimeMillis() to resolved
        return resolved
    }

    /**
     * Serves [videoId]'s video-only stream a piece at a time, with Range support;
     * an address that refuses is looked up once more, skipping the cache.
     */
    private fun serveVideo(exchange: HttpExchange) {
        // Only "/video/<id>.mp4" with a well-formed id is served; anything else gets 404.
        val videoId = exchange.requestURI.path.removePrefix("/video/").removeSuffix(".mp4")
            .takeIf { it.matches(VIDEO_ID) }
            ?: return exchange.sendResponseHeaders(404, -1)
        // "q=720" gives 720; a missing or unreadable query gives quality 0.
        val quality = exchange.requestURI.query?.removePrefix("q=")?.toIntOrNull() ?: 0
        // No stream for this id and quality is answered 502.
        var stream = videoStream(videoId, quality, fresh = false)
            ?: return exchange.sendResponseHeaders(502, -1)
        // A refused probe repeats the lookup with fresh set, bypassing the cache, and probes once
        // more before giving up with 502.
        val size = runCatching { length(stream) }.getOrElse {
            stream = videoStream(videoId, quality, fresh = true)
                ?: return exchange.sendResponseHeaders(502, -1)
            runCatching { length(stream) }.getOrElse { return exchange.sendResponseHeaders(502, -1) }
        }
        // An unsatisfiable range is answered 416 with the probed total.
        val range = Ranges.parse(exchange.requestHeaders.getFirst("Range"), size)
            ?: run {
                exchange.responseHeaders.add("Content-Range", "bytes */$size")
                return exchange.sendResponseHeaders(416, -1)
            }
        val (first, last) = range
        exchange.responseHeaders.add("Content-Type", "video/mp4")
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        val asked = exchange.requestHeaders.getFirst("Range") != null
        if (asked) exchange.responseHeaders.add("Content-Range", "bytes $first-$last/$size")
        // The declared length is last - first + 1, the same slice the loop below copies.
        exchange.sendResponseHeaders(if (asked) 206 else 200, last - first + 1)
        if (exchange.requestMethod == "HEAD") return

        // The same piece-by-piece copy as for songs, against the resolved video url.
        val output = exchange.responseBody
        var at = first
        while (at <= last) {
            // With first 0 and last 1500000, the pieces are 0-1048575 and 1048576-1500000.
            val end = minOf(last, at + PIECE - 1)
            val piece = Request.Builder().url(stream).header("Range", "bytes=$at-$end").build()
            Http.client.newCall(piece).execute().use { upstream ->
                if (!upstream.isSuccessful) {
                    // Removing the cache entry makes the next request resolve the address again.
                    videos.remove("$videoId/$quality")   // it has gone dark; the next one gets a fresh look
                    return
                }
                // A failed copy means the player hung up, so the exchange ends.
                if (runCatching { upstream.body.byteStream().copyTo(output) }.isFailure) return
            }
            // The next piece starts one past this one's end, so the pieces meet with no gap or
            // overlap.
            at = end + 1
        }
    }
}
