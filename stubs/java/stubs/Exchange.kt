/*
 * Plumbing shared by the stand-ins (not a stand-in itself): the socket a stand-in listens on, its
 * handler threads, the two ways it answers an exchange, a whole body (send) and a file with
 * Range requests answered (ranged; FFmpeg seeks so, and the app probes a file's header so), a
 * request's decoded query and a small JSON builder for the answers.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A server on loopback, not yet serving; port 0 picks a free port. */
fun listen(port: Int): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)

/** Hands every request under [path] to [handle] on four daemon threads named [name], and starts. */
fun HttpServer.serve(path: String, name: String, handle: (HttpExchange) -> Unit) {
    createContext(path, handle)
    executor = Executors.newFixedThreadPool(4) { r -> Thread(r, name).apply { isDaemon = true } }
    start()
}

/** The body (bytes, or any other thing as its text) with its type; JSON and XML are marked UTF-8. A HEAD answer gets the length only. */
fun send(ex: HttpExchange, code: Int, type: String, body: Any) {
    val bytes = if (body is ByteArray) body else body.toString().toByteArray()
    ex.responseHeaders.set("Content-Type", if (type == "application/json" || type == "text/xml") "$type; charset=UTF-8" else type)
    if (ex.requestMethod == "HEAD") {
        ex.responseHeaders.set("Content-Length", bytes.size.toString())
        return ex.sendResponseHeaders(code, -1)
    }
    ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
}

/** The file, with a Range request answered as 206 (416 past its end), each answer given through [answer]. */
fun ranged(ex: HttpExchange, bytes: ByteArray, type: String, answer: (HttpExchange, Int, String, ByteArray) -> Unit = ::send) {
    ex.responseHeaders.add("Accept-Ranges", "bytes")
    val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) } ?: return answer(ex, 200, type, bytes)
    val from = range.groupValues[1].toIntOrNull() ?: 0
    val to = (range.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
    if (from >= bytes.size || from > to) {
        ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
        return ex.sendResponseHeaders(416, -1)
    }
    ex.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
    answer(ex, 206, type, bytes.copyOfRange(from, to + 1))
}

/** A query string or form body, decoded: each name to its value (the last one, if repeated). */
fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

// --- A small JSON builder: null values are left out ---

fun o(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to el(it.second) })

fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map { el(it) })
    else -> error("not JSON: $v")
}
