/*
 * The user's own music server (Navidrome, Gonic, Airsonic and other servers that speak the
 * Subsonic API). connect checks the address and login with a ping and keeps the server: its
 * address, user and the salted token the API signs with (the password itself is never kept).
 * searchSongs and streamUrl serve the server copies (desktop ServerCopy), resolveCover turns a
 * server cover reference into a signed address, and the login travels between devices through the
 * account sync's "subsonic" slot. Kept as JSON in the "subsonic" SharedPreferences store.
 */
package com.drameto.data.subsonic

import android.content.Context
import android.content.SharedPreferences
import com.drameto.data.Http
import com.drameto.data.storage.KlangPrefs
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/** The connected Subsonic server. */
object Subsonic {
    private const val K_SERVER = "server"
    private const val K_SOURCE = "useAsSource"
    /** Song ids from the server carry this prefix; cover references use [COVER]. */
    private const val PREFIX = "subsonic:"
    private const val COVER = "subsonic-cover:"
    private const val API_VERSION = "1.16.1"
    private const val CLIENT = "Klang"

    private val json = Json { ignoreUnknownKeys = true }
    private var prefs: SharedPreferences? = null

    /** A server and the login it signs with: token = md5(password + salt). */
    @Serializable
    data class Server(val url: String, val user: String, val token: String, val salt: String)

    private val _server = MutableStateFlow<Server?>(null)
    val server: StateFlow<Server?> = _server.asStateFlow()

    private val _useAsSource = MutableStateFlow(true)
    /** Whether songs may play from the server's copies. */
    val useAsSource: StateFlow<Boolean> = _useAsSource.asStateFlow()

    fun init(context: Context) {
        val p = KlangPrefs.get(context, "subsonic")
        prefs = p
        _server.value = p.getString(K_SERVER, null)
            ?.let { runCatching { json.decodeFromString(Server.serializer(), it) }.getOrNull() }
        _useAsSource.value = p.getBoolean(K_SOURCE, true)
    }

    fun isSubsonic(id: String): Boolean = id.startsWith(PREFIX)

    /** Checks the address and login with the server's ping, then keeps them. */
    suspend fun connect(url: String, user: String, password: String): Result<Server> = withContext(Dispatchers.IO) {
        runCatching {
            val base = normalize(url) ?: throw IOException("That address doesn't look right.")
            require(user.isNotBlank()) { "Enter your user name." }
            val salt = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            val server = Server(base, user, md5(password + salt), salt)
            call(server, "ping")
            set(server)
            server
        }
    }

    fun disconnect() = set(null)

    /** The `searchResult3` object for [query] (songs only). */
    suspend fun searchSongs(query: String): JsonObject = withContext(Dispatchers.IO) {
        val s = _server.value ?: throw IOException("No music server")
        val answer = call(s, "search3") {
            addQueryParameter("query", query)
            addQueryParameter("songCount", "20")
            addQueryParameter("artistCount", "0")
            addQueryParameter("albumCount", "0")
        }
        (answer["searchResult3"] as? JsonObject) ?: JsonObject(emptyMap())
    }

    /** A signed address that streams the server's file for song [id] as stored (no transcoding). */
    fun streamUrl(id: String): String? {
        val s = _server.value ?: return null
        return address(s, "stream") {
            addQueryParameter("id", id.removePrefix(PREFIX))
            addQueryParameter("format", "raw")
        }?.toString()
    }

    /** A server cover reference as a signed getCoverArt address; any other value as it is. */
    fun resolveCover(url: String?): String? {
        if (url == null || !url.startsWith(COVER)) return url
        val s = _server.value ?: return null
        return address(s, "getCoverArt") { addQueryParameter("id", url.removePrefix(COVER)) }?.toString()
    }

    /** The login for a sync snapshot; JSON null when none. */
    @Synchronized
    fun syncExport(): JsonElement =
        _server.value?.let { json.encodeToJsonElement(Server.serializer(), it) } ?: JsonNull

    /** Adopts the login from sync; null or JSON null disconnects. */
    @Synchronized
    fun syncRestore(value: JsonElement?) {
        set(value?.takeIf { it != JsonNull }
            ?.let { runCatching { json.decodeFromJsonElement(Server.serializer(), it) }.getOrNull() })
    }

    @Synchronized
    private fun set(server: Server?) {
        if (server == _server.value) return
        _server.value = server
        prefs?.edit()?.apply {
            if (server == null) remove(K_SERVER) else putString(K_SERVER, json.encodeToString(Server.serializer(), server))
        }?.apply()
    }

    /** "music.example.com/" → "https://music.example.com"; null when it can't be an address. */
    private fun normalize(url: String): String? {
        val t = url.trim().trimEnd('/')
        if (t.isEmpty()) return null
        val full = if ("://" in t) t else "https://$t"
        return full.toHttpUrlOrNull()?.let { full }
    }

    private fun address(s: Server, method: String, extra: HttpUrl.Builder.() -> Unit = {}): HttpUrl? =
        "${s.url}/rest/$method.view".toHttpUrlOrNull()?.newBuilder()?.apply {
            addQueryParameter("u", s.user)
            addQueryParameter("t", s.token)
            addQueryParameter("s", s.salt)
            addQueryParameter("v", API_VERSION)
            addQueryParameter("c", CLIENT)
            extra()
        }?.build()

    /** One API call in JSON; a "failed" answer becomes an IOException with the server's words. */
    private fun call(s: Server, method: String, extra: HttpUrl.Builder.() -> Unit = {}): JsonObject {
        val url = address(s, method) { addQueryParameter("f", "json"); extra() } ?: throw IOException("Bad server address")
        Http.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("The server answered ${r.code}")
            val body = runCatching { json.parseToJsonElement(r.body?.string().orEmpty()).jsonObject["subsonic-response"]?.jsonObject }
                .getOrNull() ?: throw IOException("That isn't a Subsonic server.")
            if ((body["status"] as? JsonPrimitive)?.content != "ok") {
                val message = ((body["error"] as? JsonObject)?.get("message") as? JsonPrimitive)?.content
                throw IOException(message ?: "The server refused.")
            }
            return body
        }
    }

    private fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
