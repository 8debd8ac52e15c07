/*
 * The one Last.fm login the app shares (the desktop scrobbler, LastFmDesktop, mirrors it): the
 * user name, the session key and the API key/secret that signed it. It is kept as JSON in the
 * "lastfm" SharedPreferences store and travels between devices through the account sync's
 * "lastfm" service slot (syncExport / syncRestore). account publishes the current login, or null
 * when signed out.
 */
package com.drameto.data.lastfm

import android.content.Context
import android.content.SharedPreferences
import com.drameto.data.storage.KlangPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** The shared Last.fm login. */
object LastFm {
    private const val K_ACCOUNT = "account"

    private val json = Json { ignoreUnknownKeys = true }

    /** Null until [init]; a change before it is kept in memory only. */
    private var prefs: SharedPreferences? = null

    private val _account = MutableStateFlow<Account?>(null)
    /** The signed-in Last.fm user and session, or null. */
    val account: StateFlow<Account?> = _account.asStateFlow()

    /** A Last.fm session: [session] is the session key, [key]/[secret] the API pair it was made with. */
    @Serializable
    data class Account(
        val user: String,
        val session: String,
        val key: String = "",
        val secret: String = "",
    )

    fun init(context: Context) {
        val p = KlangPrefs.get(context, "lastfm")
        prefs = p
        _account.value = p.getString(K_ACCOUNT, null)?.let { decode(it) }
    }

    /** Forgets the login here (and, through sync, on the other devices). */
    @Synchronized
    fun signOut() = set(null)

    /** The login for a sync snapshot; JSON null when signed out. */
    @Synchronized
    fun syncExport(): JsonElement =
        _account.value?.let { json.encodeToJsonElement(Account.serializer(), it) } ?: JsonNull

    /** Adopts a login from sync or a fresh sign-in; null, JSON null or a login without a session
     *  key signs out. */
    @Synchronized
    fun syncRestore(value: JsonElement?) {
        val account = value?.takeIf { it != JsonNull }
            ?.let { runCatching { json.decodeFromJsonElement(Account.serializer(), it) }.getOrNull() }
            ?.takeIf { it.session.isNotBlank() }
        set(account)
    }

    private fun set(account: Account?) {
        if (account == _account.value) return
        _account.value = account
        prefs?.edit()?.apply {
            if (account == null) remove(K_ACCOUNT)
            else putString(K_ACCOUNT, json.encodeToString(Account.serializer(), account))
        }?.apply()
    }

    private fun decode(text: String): Account? =
        runCatching { json.decodeFromString(Account.serializer(), text) }.getOrNull()?.takeIf { it.session.isNotBlank() }
}
