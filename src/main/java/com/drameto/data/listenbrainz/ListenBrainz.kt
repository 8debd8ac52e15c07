/*
 * The linked ListenBrainz account: a user token, checked against the ListenBrainz API and kept
 * with the user name it belongs to in the "listenbrainz" SharedPreferences store. It travels
 * between devices through the account sync's "listenbrainz" slot. recommendations asks the
 * collaborative-filtering recommender for the user's recordings and names them through the
 * metadata endpoint, for the home shelf. The API host is api.listenbrainz.org; the system property
 * klang.listenbrainz.api points it elsewhere (a stand-in server).
 */
package com.drameto.data.listenbrainz

import android.content.Context
import android.content.SharedPreferences
import com.drameto.data.Http
import com.drameto.data.MusicRepository
import com.drameto.data.storage.KlangPrefs
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/** The ListenBrainz link. */
object ListenBrainz {
    private const val K_ACCOUNT = "account"

    private val api: String get() = System.getProperty("klang.listenbrainz.api") ?: "https://api.listenbrainz.org"

    private val json = Json { ignoreUnknownKeys = true }
    private var prefs: SharedPreferences? = null

    private val _account = MutableStateFlow<Account?>(null)
    /** The linked user, or null. */
    val account: StateFlow<Account?> = _account.asStateFlow()

    @Serializable
    data class Account(val user: String, val token: String)

    /** One recommended recording, by name. */
    data class Pick(val title: String, val artist: String, val mbid: String)

    fun init(context: Context) {
        val p = KlangPrefs.get(context, "listenbrainz")
        prefs = p
        _account.value = p.getString(K_ACCOUNT, null)
            ?.let { runCatching { json.decodeFromString(Account.serializer(), it) }.getOrNull() }
    }

    /** Checks [token] with ListenBrainz and links the account it belongs to. */
    suspend fun signIn(token: String): Result<Account> = withContext(Dispatchers.IO) {
        runCatching {
            val t = token.trim()
            require(t.isNotEmpty()) { "Paste your ListenBrainz user token." }
            val answer = get("$api/1/validate-token", t)
            if (!answer.optBoolean("valid", false)) throw IOException("That token didn't work.")
            Account(answer.getString("user_name"), t).also { set(it) }
        }
    }

    fun signOut() = set(null)

    /**
     * Up to [limit] recordings the recommender picked for the linked user; empty when none are
     * ready (the recommender answers 204 until it has run for a user).
     */
    suspend fun recommendations(limit: Int): List<Pick> = withContext(Dispatchers.IO) {
        val a = _account.value ?: return@withContext emptyList()
        val recs = get("$api/1/cf/recommendation/user/${a.user}/recording?count=$limit", a.token, allowEmpty = true)
        val ids = recs.optJSONObject("payload")?.optJSONArray("mbids") ?: return@withContext emptyList()
        val mbids = (0 until ids.length()).mapNotNull { ids.optJSONObject(it)?.optString("recording_mbid")?.ifEmpty { null } }
        if (mbids.isEmpty()) return@withContext emptyList()
        val url = "$api/1/metadata/recording/".toHttpUrl().newBuilder()
            .addQueryParameter("recording_mbids", mbids.joinToString(","))
            .addQueryParameter("inc", "artist")
            .build().toString()
        val meta = get(url, a.token)
        // Kept in the recommender's order; a recording the metadata doesn't name is skipped.
        mbids.mapNotNull { id ->
            val m = meta.optJSONObject(id) ?: return@mapNotNull null
            val title = m.optJSONObject("recording")?.optString("name").orEmpty()
            val artist = m.optJSONObject("artist")?.optString("name").orEmpty()
            if (title.isBlank() || artist.isBlank()) null else Pick(title, artist, id)
        }
    }

    /** The link for a sync snapshot; JSON null when none. */
    @Synchronized
    fun syncExport(): JsonElement =
        _account.value?.let { json.encodeToJsonElement(Account.serializer(), it) } ?: JsonNull

    /** Adopts the link from sync; null or JSON null unlinks. */
    @Synchronized
    fun syncRestore(value: JsonElement?) {
        set(value?.takeIf { it != JsonNull }
            ?.let { runCatching { json.decodeFromJsonElement(Account.serializer(), it) }.getOrNull() })
    }

    @Synchronized
    private fun set(account: Account?) {
        if (account == _account.value) return
        _account.value = account
        // Home's next load asks again, so the shelf comes with the link and goes without it.
        MusicRepository.extrasCache.remove(MusicRepository.HomeSource.LISTENBRAINZ)
        prefs?.edit()?.apply {
            if (account == null) remove(K_ACCOUNT)
            else putString(K_ACCOUNT, json.encodeToString(Account.serializer(), account))
        }?.apply()
    }

    private fun get(url: String, token: String, allowEmpty: Boolean = false): JSONObject {
        val request = Request.Builder().url(url).header("Authorization", "Token $token").build()
        Http.client.newCall(request).execute().use { r ->
            if (allowEmpty && r.code == 204) return JSONObject()
            val text = r.body?.string().orEmpty()
            if (r.code == 401) throw IOException("That token didn't work.")
            if (!r.isSuccessful) throw IOException("ListenBrainz answered ${r.code}")
            return JSONObject(text)
        }
    }
}
