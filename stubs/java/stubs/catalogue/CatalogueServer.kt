/*
 * Stand-in for YouTube Music (music.youtube.com's InnerTube API, the www.youtube.com endpoints the
 * app also calls, and the media and artwork hosts): a small HTTP server on this machine that
 * answers every request the app's network layer (com.drameto.data.innertube.Innertube) and the
 * stream resolver's NewPipe stand-in make, computed from a small catalogue (Catalogue): search
 * matches the query, browse returns the page asked for, continuations page through, next builds a
 * watch queue, player hands out stream urls that this server then serves (short tones encoded by
 * FFmpeg, with Range support), and artwork is a plain one-colour PNG.
 *
 * Point the app at it with -Dklang.innertube.host=http://127.0.0.1:<port>. Standalone:
 *   mvn -q compile exec:java -Dmain.class=stubs.catalogue.CatalogueServerKt -Dexec.args=8090
 * Tests start it in-process with CatalogueServer.start(port = 0).
 */
package stubs.catalogue

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import stubs.listen
import stubs.parseQuery
import stubs.ranged
import stubs.serve

/** A running stand-in; [base] is what klang.innertube.host should hold. */
class CatalogueServer private constructor(private val server: HttpServer) : AutoCloseable {
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"
    private val answers = Answers("http://127.0.0.1:${server.address.port}")

    /** Every request line served, newest last, for a look at what the app asked. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val query = parseQuery(ex.requestURI.rawQuery)
            val bodyText = ex.requestBody.readBytes().decodeToString()
            requests += "${ex.requestMethod} $path"
            val body = if (bodyText.isBlank()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(bodyText) as JsonObject }.getOrNull()
                ?: return send(ex, 400, error(400, "Invalid JSON payload"))
            val signedIn = ex.requestHeaders.getFirst("Cookie")?.contains("SAPISID") == true
            val web = body.str("context", "client", "clientName") == "WEB"
            when {
                path.startsWith("/youtubei/v1/") -> {
                    val answer = when (path.removePrefix("/youtubei/v1/")) {
                        "browse" -> answers.browse(
                            body.str("browseId"), body.str("params"),
                            body.str("continuation") ?: query["continuation"] ?: query["ctoken"], signedIn,
                            ((body["formData"] as? JsonObject)?.get("selectedValues") as? JsonArray)?.firstOrNull()?.let { (it as? JsonPrimitive)?.contentOrNull },
                        )
                        "search" -> answers.search(body.str("query").orEmpty(), body.str("params"))
                        "music/get_search_suggestions" -> answers.suggestions(body.str("input").orEmpty())
                        "next" -> answers.next(body.str("videoId"), web, body.str("continuation"))
                        "player" -> answers.player(body.str("videoId"))
                        "account/account_menu" -> answers.accountMenu(signedIn)
                        "comment/create_comment" -> answers.postComment(body.str("createCommentParams"), body.str("commentText"), signedIn)
                        "comment/create_comment_reply" -> answers.postComment(body.str("createReplyParams"), body.str("commentText"), signedIn)
                        "comment/perform_comment_action" -> answers.commentAction(
                            ((body["actions"] as? JsonArray)?.firstOrNull() as? JsonPrimitive)?.contentOrNull, signedIn)
                        "account/accounts_list" -> answers.channels(signedIn)
                        "visitor_id" -> JsonObject(mapOf("responseContext" to JsonObject(mapOf("visitorData" to JsonPrimitive("CgtzdHViVmlzaXRvcg%3D%3D")))))
                        else -> null
                    } ?: return if (!signedIn && (path.contains("/comment/") || path.contains("/account/"))) send(ex, 401, error(401, "The request is missing a valid sign-in."))
                    else send(ex, 404, error(404, "Requested entity was not found."))
                    send(ex, 200, answer.toString())
                }
                path == "/getAccountSwitcherEndpoint" -> answers.channels(signedIn)
                    ?.let { stubs.send(ex, 200, "application/json", (")]}'\n" + it).toByteArray()) }
                    ?: send(ex, 401, error(401, "Sign in"))
                path == "/videoplayback" -> media(ex, query)
                path.startsWith("/art/") -> {
                    val key = path.removePrefix("/art/").removeSuffix(".png")
                    stubs.send(ex, 200, "image/png", Media.art(key, query["s"]?.toIntOrNull() ?: 226))
                }
                path == "/api/timedtext" -> answers.captions(query["v"])?.let { stubs.send(ex, 200, "text/xml", it.toByteArray()) }
                    ?: send(ex, 404, error(404, "No captions"))
                else -> send(ex, 404, error(404, "Not found"))
            }
        } catch (e: Exception) {
            runCatching { send(ex, 500, error(500, e.toString())) }
        } finally {
            ex.close()
        }
    }

    /** Stream bytes, with Range requests answered as 206 like the media host does. */
    private fun media(ex: HttpExchange, query: Map<String, String>) {
        val track = Catalogue.track(query["id"].orEmpty()) ?: return send(ex, 404, error(404, "No such stream"))
        val format = Media.Format.entries.firstOrNull { it.itag.toString() == query["itag"] } ?: return send(ex, 404, error(404, "No such format"))
        val bytes = Media.bytes(track, format)
        val mime = format.mime.substringBefore(";")
        ranged(ex, bytes, mime)
    }

    private fun send(ex: HttpExchange, code: Int, json: String) = stubs.send(ex, code, "application/json", json)

    private fun error(code: Int, message: String) =
        JsonObject(mapOf("error" to JsonObject(mapOf("code" to JsonPrimitive(code), "message" to JsonPrimitive(message))))).toString()

    private fun JsonObject.str(vararg path: String): String? {
        var at: Any? = this
        for (p in path) at = (at as? JsonObject)?.get(p)
        return (at as? JsonPrimitive)?.contentOrNull
    }

    companion object {
        /** Starts the stand-in on loopback; port 0 picks a free port. */
        fun start(port: Int = 0): CatalogueServer {
            val http = listen(port)
            val stub = CatalogueServer(http)
            http.serve("/", "catalogue-stub") { stub.handle(it) }
            return stub
        }
    }
}

/** Standalone start: the port is the first argument (default 8090). */
fun main(args: Array<String>) {
    val server = CatalogueServer.start(args.firstOrNull()?.toIntOrNull() ?: 8090)
    println("Catalogue stand-in on ${server.base}; start the app with -D${"klang.innertube.host"}=${server.base}")
    // A whole-length song's files take a while to make, longer than the app waits for a stream: they are made now.
    Catalogue.tracks.filter { it.whole }.forEach { t -> (Media.Format.entries - Media.Format.VIDEO_HI).forEach { Media.bytes(t, it) } }
    Thread.currentThread().join()
}
