/*
 * The app's client for YouTube Music's InnerTube API (and, for comments and chapters, the
 * YouTube website's). Every call POSTs a JSON body with a client context to /youtubei/v1/<path>
 * and hands back the answer as a JsonObject; InnertubeParser and the raw readers turn it into the
 * app's types. A signed-in session sends its cookie with a SAPISIDHASH authorization, the chosen
 * brand channel as X-Goog-PageId, and the visitor id every answer hands out. The hosts are
 * YouTube's own; the system property klang.innertube.host (a base url such as
 * http://127.0.0.1:8080) points every call at one other server instead, e.g. the catalogue
 * stand-in.
 */
package com.drameto.data.innertube

import com.drameto.data.Http
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** YouTube Music's InnerTube endpoints, as the app uses them. */
object Innertube {
    /** Names the system property that sends every call to another server. */
    const val HOST_PROPERTY = "klang.innertube.host"

    private const val MUSIC = "https://music.youtube.com"
    private const val WEB = "https://www.youtube.com"
    private const val WEB_VERSION = "2.20251201.01.00"
    private val JSON_TYPE = "application/json".toMediaType()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * The base url that stands in for YouTube's hosts, or null for the real ones. A bare
     * host:port gets http://.
     */
    fun override(): String? = System.getProperty(HOST_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { if ("://" in it) it.trimEnd('/') else "http://${it.trimEnd('/')}" }

    private fun music() = override() ?: MUSIC
    private fun web() = override() ?: WEB

    /** The session cookie of the signed-in account, or null when signed out. */
    @Volatile
    var cookie: String? = null
        private set

    @Volatile
    private var pageId: String? = null
    @Volatile
    private var dataSyncId: String? = null
    @Volatile
    private var visitorData: String? = null
    private val visitorGate = Mutex()

    /** The interface language sent as `hl`: the system's. */
    val currentLanguage: String get() = Locale.getDefault().language.ifBlank { "en" }

    private val country: String get() = Locale.getDefault().country.ifBlank { "US" }

    /** Signs in with a browser cookie string, or out with null. */
    fun setCookie(value: String?) {
        cookie = value?.takeIf { it.isNotBlank() }
    }

    /** Acts as one brand channel of the account (null for the account's own). */
    fun selectChannel(pageId: String?, dataSyncId: String?) {
        this.pageId = pageId
        this.dataSyncId = dataSyncId
    }

    // --- Music calls ---

    suspend fun browse(browseId: String, params: String? = null, hl: String? = null): JsonObject =
        post(music(), "browse", PlayerClient.WEB_REMIX, hl) {
            put("browseId", browseId)
            params?.let { put("params", it) }
        }

    /** The page behind a continuation token of any browse answer. */
    suspend fun browseContinuation(token: String): JsonObject =
        post(music(), "browse", PlayerClient.WEB_REMIX, query = URLEncoder.encode(token, "UTF-8").let { "ctoken=$it&continuation=$it&type=next" }) {
            put("continuation", token)
        }

    suspend fun search(query: String, params: String? = null): JsonObject =
        post(music(), "search", PlayerClient.WEB_REMIX) {
            put("query", query)
            params?.let { put("params", it) }
        }

    suspend fun searchSuggestions(input: String): JsonObject =
        post(music(), "music/get_search_suggestions", PlayerClient.WEB_REMIX) { put("input", input) }

    /** The watch panel for a song: its up-next queue, with the song itself selected. */
    suspend fun next(videoId: String): JsonObject =
        post(music(), "next", PlayerClient.WEB_REMIX) {
            put("videoId", videoId)
            put("isAudioOnly", true)
            put("enablePersistentPlaylistPanel", true)
        }

    /** The charts page for a country (ISO code), or the global charts for null. */
    suspend fun charts(country: String?): JsonObject =
        post(music(), "browse", PlayerClient.WEB_REMIX) {
            put("browseId", "FEmusic_charts")
            putJsonObject("formData") {
                putJsonArray("selectedValues") { add(JsonPrimitive(country?.uppercase(Locale.ROOT) ?: "ZZ")) }
            }
        }

    /** The player answer (streams, loudness, captions, details) as [client] gets it. */
    suspend fun player(videoId: String, client: PlayerClient): JsonObject =
        post(if (client.music) music() else web(), "player", client) {
            put("videoId", videoId)
            put("contentCheckOk", true)
            put("racyCheckOk", true)
        }

    // --- Account ---

    suspend fun accountMenu(): JsonObject = post(music(), "account/account_menu", PlayerClient.WEB_REMIX) {}

    suspend fun accountsList(): JsonObject = post(music(), "account/accounts_list", PlayerClient.WEB_REMIX) {}

    /** The account switcher's channel list; the web endpoint prefixes its JSON with )]}'. */
    suspend fun accountSwitcher(): JsonObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("${music()}/getAccountSwitcherEndpoint")
        headers(request, music(), PlayerClient.WEB_REMIX)
        Http.client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("account switcher: HTTP ${response.code}")
            json.parseToJsonElement(checkNotNull(response.body).string().removePrefix(")]}'").trim()).jsonObject
        }
    }

    /** Makes sure a signed-in session has its channel scope (the data sync id) before account calls. */
    suspend fun ensureSessionScope() {
        if (cookie == null || dataSyncId != null) return
        ensureVisitorData()
        runCatching { accountMenu() }.getOrNull()
            ?.let { findString(it, "datasyncId") ?: findString(it, "dataSyncId") }
            ?.let { dataSyncId = it.substringBefore("||").ifBlank { null } }
    }

    /** Makes sure requests carry a visitor id, asking the service for one the first time. */
    suspend fun ensureVisitorData() {
        if (visitorData != null) return
        visitorGate.withLock {
            if (visitorData != null) return
            // Any answer hands one out in responseContext; the lightest is an empty guide call.
            runCatching { post(music(), "visitor_id", PlayerClient.WEB_REMIX) {} }
        }
    }

    // --- YouTube website (comments, chapters) ---

    suspend fun webNext(videoId: String): JsonObject = post(web(), "next", null) { put("videoId", videoId) }

    suspend fun webContinuation(token: String): JsonObject = post(web(), "next", null) { put("continuation", token) }

    suspend fun createComment(createParams: String, text: String): JsonObject =
        post(web(), "comment/create_comment", null) {
            put("createCommentParams", createParams)
            put("commentText", text)
        }

    suspend fun commentAction(action: String): JsonObject =
        post(web(), "comment/perform_comment_action", null) {
            putJsonArray("actions") { add(JsonPrimitive(action)) }
        }

    /** A reply, posted to the endpoint the comment's reply button names (`comment/…`). */
    suspend fun commentReply(endpointPath: String, fieldName: String, params: String, text: String): JsonObject =
        post(web(), endpointPath.removePrefix("/youtubei/v1/").removePrefix("/"), null) {
            put(fieldName, params)
            put("commentText", text)
        }

    // --- Plumbing ---

    /**
     * POSTs [body] plus the client context to [host]/youtubei/v1/[path]. A null client means the
     * YouTube website (WEB). The visitor id from the answer is kept for later calls.
     */
    private suspend fun post(
        host: String,
        path: String,
        client: PlayerClient?,
        hl: String? = null,
        query: String? = null,
        body: JsonObjectBuilder.() -> Unit,
    ): JsonObject = withContext(Dispatchers.IO) {
        val payload = buildJsonObject {
            putJsonObject("context") {
                putJsonObject("client") {
                    put("clientName", client?.clientName ?: "WEB")
                    put("clientVersion", client?.clientVersion ?: WEB_VERSION)
                    put("hl", hl ?: currentLanguage)
                    put("gl", country)
                    client?.osName?.let { put("osName", it) }
                    client?.osVersion?.let { put("osVersion", it) }
                    client?.deviceModel?.let { put("deviceModel", it) }
                    client?.androidSdkVersion?.let { put("androidSdkVersion", it) }
                    visitorData?.let { put("visitorData", it) }
                }
                putJsonObject("user") { pageId?.let { put("onBehalfOfUser", it) } }
            }
            body()
        }
        val url = "$host/youtubei/v1/$path?prettyPrint=false" + (query?.let { "&$it" } ?: "")
        val request = Request.Builder().url(url).post(payload.toString().toRequestBody(JSON_TYPE))
        headers(request, host, client)
        Http.client.newCall(request.build()).execute().use { response ->
            val text = checkNotNull(response.body).string()
            if (!response.isSuccessful) throw IOException("InnerTube $path: HTTP ${response.code}")
            json.parseToJsonElement(text).jsonObject.also { answer ->
                if (visitorData == null) {
                    ((answer["responseContext"] as? JsonObject)?.get("visitorData") as? JsonPrimitive)
                        ?.contentOrNull?.let { visitorData = it }
                }
            }
        }
    }

    private fun headers(request: Request.Builder, host: String, client: PlayerClient?) {
        val origin = if (client?.music == true) MUSIC else WEB
        request.header("Content-Type", "application/json")
            .header("User-Agent", client?.userAgent ?: Http.userAgent)
            .header("X-YouTube-Client-Name", (client?.clientId ?: 1).toString())
            .header("X-YouTube-Client-Version", client?.clientVersion ?: WEB_VERSION)
            .header("Origin", origin)
            .header("Referer", "$origin/")
        visitorData?.let { request.header("X-Goog-Visitor-Id", it) }
        val session = cookie ?: return
        request.header("Cookie", session)
        sapisid(session)?.let { request.header("Authorization", sapisidHash(it, origin)) }
        request.header("X-Goog-AuthUser", "0")
        pageId?.let { request.header("X-Goog-PageId", it) }
    }

    /** The SAPISID (or its secure twins) out of a cookie string. */
    private fun sapisid(cookie: String): String? = cookie.split(';').map { it.trim() }
        .firstNotNullOfOrNull { part ->
            listOf("SAPISID=", "__Secure-3PAPISID=", "__Secure-1PAPISID=")
                .firstOrNull { part.startsWith(it) }?.let { part.removePrefix(it) }
        }

    /** YouTube's cookie-bound authorization: SHA-1 of "time sapisid origin". */
    private fun sapisidHash(sapisid: String, origin: String): String {
        val now = System.currentTimeMillis() / 1000
        val digest = MessageDigest.getInstance("SHA-1").digest("$now $sapisid $origin".toByteArray())
        return "SAPISIDHASH ${now}_" + digest.joinToString("") { "%02x".format(it) }
    }

    private fun findString(root: kotlinx.serialization.json.JsonElement, key: String): String? = when (root) {
        is JsonObject -> (root[key] as? JsonPrimitive)?.contentOrNull
            ?: root.values.firstNotNullOfOrNull { findString(it, key) }
        is kotlinx.serialization.json.JsonArray -> root.firstNotNullOfOrNull { findString(it, key) }
        else -> null
    }
}
