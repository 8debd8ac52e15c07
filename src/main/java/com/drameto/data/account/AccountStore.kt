/*
 * Keeps every saved sign-in session (a cookie string plus its last-read profile and brand-channel
 * choice), persists the list as JSON in SharedPreferences and pushes the active one into
 * Innertube. Each change follows the same order: edit saved and activeId, applyActive to set the
 * cookie and channel and update signedIn, account and listeningAs, then persist, publish and
 * usually refreshProfile. init must run first, because persist does nothing while prefs is null.
 * Profile reads run one at a time on an IO scope with retries, and a result is dropped if the
 * active id changed meanwhile.
 */
package com.drameto.data.account

import android.content.Context
import android.content.SharedPreferences
import com.drameto.data.DebugLog
import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.Account
import com.drameto.data.model.AccountChannel
import com.drameto.data.storage.KlangPrefs
import com.drameto.i18n.Tr
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * The signed-in accounts: every account the user has signed into, each with its own session cookie, and which one is current.
 *
 * Switching swaps the session cookie and brand channel to the saved ones and calls [onSessionChanged].
 *
 * The current one is restored from its saved cookies on every app start.
 */
object AccountStore {
    private const val TAG = "AccountStore"

    /** Invoked when the signed-in account changes, so cached state of the previous account can be dropped. */
    @Volatile
    var onSessionChanged: () -> Unit = {}

    /**
     * SupervisorJob keeps a failure in one launched read from cancelling the scope, so later
     * refreshProfile calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null until init; changes made before then live only in memory.
     */
    private var prefs: SharedPreferences? = null
    private const val K_LIST = "accounts_v2"
    private const val K_ACTIVE = "active_id"

    /**
     * id is a random UUID made in signIn, not an account identifier; the defaults let entries
     * written with fewer fields still decode.
     */
    @Serializable
    private data class Stored(
        val id: String,
        val cookie: String,
        // The profile last read for this account.
        val name: String = "",
        val email: String = "",
        val photo: String? = null,
        // The brand channel this account listens under, and the name to call it in the UI.
        val pageId: String? = null, val dataSyncId: String? = null, val channelName: String? = null,
    )

    /**
     * ignoreUnknownKeys lets stored JSON with extra fields decode; encodeDefaults writes empty
     * profile fields out explicitly.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val saved = mutableListOf<Stored>()
    private var activeId: String? = null

    private val _signedIn = MutableStateFlow(false)
    val signedIn = _signedIn.asStateFlow()

    private val _account = MutableStateFlow<Account?>(null)
    val account = _account.asStateFlow()

    /** The brand channel the account is listening under, or null when on the main channel. */
    private val _listeningAs = MutableStateFlow<String?>(null)
    val listeningAs = _listeningAs.asStateFlow()

    /**
     * The channels the account could listen under — the main account and every brand channel. Empty when signed out or when both requests fail.
     */
    suspend fun profiles(): List<AccountChannel> {
        // Signed out returns empty without any network request; the first non-empty answer wins,
        // otherwise the chooser is asked.
        if (!_signedIn.value) return emptyList()
        // YouTube's own account list for the account that is actually signed in.
        runCatching { InnertubeParser.parseAccountChannels(Innertube.accountSwitcher()) }
            .getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        // Fallback: the account chooser.
        return runCatching { InnertubeParser.parseAccountChannels(Innertube.accountsList()) }
            .getOrDefault(emptyList())
    }

    /** Listen under [channel], or the main channel when [own]. */
    @Synchronized
    fun listenAs(channel: AccountChannel, own: Boolean) {
        // Does nothing when there is no active account or its entry has gone.
        val id = activeId ?: return
        val i = saved.indexOfFirst { it.id == id }
        if (i < 0) return
        // Clearing all three brand fields makes applyActive select the main channel with (null,
        // null).
        saved[i] = if (own) saved[i].copy(pageId = null, dataSyncId = null, channelName = null)
        else saved[i].copy(pageId = channel.pageId, dataSyncId = channel.dataSyncId, channelName = channel.name)
        persist()
        // The read in flight was made under the old channel, so it is stopped before the change is
        // announced.
        loading?.cancel()
        applyActive(announce = true)
        publish()
        refreshProfile()
    }

    /** Removes a saved account; removing the one in use signs out. */
    @Synchronized
    fun remove(id: String) {
        // The active account goes through signOut, which drops every saved account, not only this
        // one.
        if (id == activeId) {
            signOut()
            return
        }
        // An unknown id changes nothing, so nothing is written or published.
        if (saved.removeAll { it.id == id }) {
            persist(); publish()
        }
    }

    private val _accounts = MutableStateFlow<List<SavedAccount>>(emptyList())
    val accounts = _accounts.asStateFlow()

    /**
     * The single profile-read job; every account change cancels it before starting another.
     */
    private var loading: Job? = null

    // Whether the active account's profile has been read since it became active.
    @Volatile
    private var fresh = false

    // The cookies whose presence means a signed-in session.
    private val SESSION_COOKIES = setOf("SAPISID", "__Secure-3PAPISID", "__Secure-1PAPISID")

    /**
     * The delays before each attempt to read the profile.
     */
    private val RETRY_MS = listOf(0L, 3_000L, 10_000L, 30_000L)

    @Synchronized
    fun init(context: Context) {
        val p = KlangPrefs.get(context, "account")
        prefs = p
        saved.clear()
        // Re-running init replaces the in-memory list with what is stored.
        saved += load(p)
        activeId = p.getString(K_ACTIVE, null)?.takeIf { id -> saved.any { it.id == id } }
            ?: saved.firstOrNull()?.id
        // announce is false, so starting the app does not fire onSessionChanged.
        applyActive(announce = false)
        publish()
        if (_signedIn.value) refreshProfile()
    }

    private fun load(prefs: SharedPreferences): List<Stored> {
        // Corrupt JSON yields an empty list, and entries without a session cookie are dropped.
        val s = prefs.getString(K_LIST, null) ?: return emptyList()
        return runCatching { json.decodeFromString<List<Stored>>(s) }.getOrNull()
            ?.filter { hasSession(it.cookie) } ?: emptyList()
    }

    /**
     * Example: "a=1; SAPISID=x" splits to " SAPISID=x", trims and cuts at '=' to "SAPISID", giving
     * true; "SAPISIDX=1" and the empty string give false.
     */
    fun hasSession(cookie: String): Boolean =
        cookie.split(';').any { it.trim().substringBefore('=') in SESSION_COOKIES }

    /** Adds a signed-in account and makes it current. */
    @Synchronized
    fun signIn(cookie: String) {
        // Each call makes a new id, so signing into the same account again adds a second entry
        // until record finds the matching email.
        val id = UUID.randomUUID().toString()
        saved += Stored(id, cookie)
        activeId = id
        // The profile read belongs to the previous account.
        fresh = false
        // The new cookie and main channel are set before onSessionChanged so listeners already see
        // the new session.
        Innertube.setCookie(cookie)
        Innertube.selectChannel(null, null) // Brand choice is per account.
        _listeningAs.value = null
        onSessionChanged()
        _signedIn.value = true
        _account.value = null
        persist(); publish(); refreshProfile()
    }

    /** Switches to another saved account. */
    @Synchronized
    fun switchTo(id: String) {
        // Switching to the current or an unknown id is a no-op with no announcement.
        if (id == activeId || saved.none { it.id == id }) return
        loading?.cancel()
        activeId = id
        fresh = false
        applyActive(announce = true)
        persist(); publish()
        if (_signedIn.value) refreshProfile()
    }

    /** Signs out of every saved account. */
    @Synchronized
    fun signOut() {
        loading?.cancel()
        fresh = false
        saved.clear()
        activeId = null
        applyActive(announce = true)
        persist(); publish()
    }

    @kotlinx.serialization.Serializable
    private data class Synced(
        val active: String? = null,
        val accounts: List<Stored> = emptyList(),
    )

    /** The saved accounts for a sync snapshot, or null with none signed in. */
    @Synchronized
    fun syncExport(): JsonElement? = if (saved.isEmpty()) null
    else json.encodeToJsonElement(Synced.serializer(), Synced(activeId, saved.toList()))

    /**
     * Adopts [value]. Announces a session change only when the active account itself changed.
     */
    @Synchronized
    fun syncRestore(value: JsonElement?) {
        // A null or undecodable value gives an empty list and null active, which signs everything
        // out when something was saved.
        val s = value?.let { runCatching { json.decodeFromJsonElement(Synced.serializer(), it) }.getOrNull() }
        val accounts = (s?.accounts ?: emptyList()).filter { hasSession(it.cookie) }
        val active = s?.active?.takeIf { id -> accounts.any { it.id == id } } ?: accounts.firstOrNull()?.id

        // Data-class equality compares every field, so a changed profile name alone counts as a
        // difference.
        if (accounts == saved && active == activeId) return
        // True only when the active entry existed before and the incoming one is equal in every
        // field; a change to another account keeps the session, skipping announcement and re-read.
        val sameSession = saved.firstOrNull { it.id == activeId }
            ?.let { now -> accounts.firstOrNull { it.id == active } == now } ?: false

        loading?.cancel()
        saved.clear(); saved += accounts
        activeId = active
        if (!sameSession) fresh = false
        applyActive(announce = !sameSession)
        persist(); publish()
        if (_signedIn.value && !sameSession) refreshProfile()
    }

    /** Applies [activeId] to the session: cookie, brand channel and identity, announcing the change when [announce]. */
    private fun applyActive(announce: Boolean) {
        // An entry whose cookie lacks a session cookie is treated as missing.
        val a = saved.firstOrNull { it.id == activeId && hasSession(it.cookie) }
        if (a == null) {
            // Clearing activeId makes the next persist remove K_ACTIVE.
            activeId = null
            Innertube.setCookie(null)
            Innertube.selectChannel(null, null)
            _listeningAs.value = null
            // No account in the session now: the last one's caches must not stay reachable.
            if (announce) onSessionChanged()
            _signedIn.value = false
            _account.value = null
            return
        }
        Innertube.setCookie(a.cookie)
        Innertube.selectChannel(a.pageId, a.dataSyncId)
        _listeningAs.value = a.channelName
        if (announce) onSessionChanged()
        _signedIn.value = true
        // The saved identity, if one is known.
        _account.value = a.let { if (it.name.isNotBlank()) Account(it.name, it.email, it.photo) else null }
    }

    private fun publish() {
        _accounts.value = saved.map { SavedAccount(it.id, it.name, it.email, it.photo, it.id == activeId) }
    }

    private fun persist() {
        // List and active id go in one edit; apply writes to disk asynchronously.
        prefs?.edit()
            ?.putString(K_LIST, json.encodeToString(saved.toList()))
            ?.apply { if (activeId != null) putString(K_ACTIVE, activeId) else remove(K_ACTIVE) }
            ?.apply()
    }

    /**
     * Reads the active account's profile, retrying after the delays in [RETRY_MS]. A read in flight is cancelled by the next one, and its answer is dropped when the account changed meanwhile.
     */
    fun refreshProfile() {
        loading?.cancel()
        // Captured before launch and compared after every attempt.
        val target = activeId
        loading = scope.launch {
            for ((i, wait) in RETRY_MS.withIndex()) {
                // delay is cancellable, so cancelling during a wait stops the remaining tries.
                delay(wait)
                val profile = runCatching {
                    Innertube.ensureSessionScope()
                    InnertubeParser.parseAccount(Innertube.accountMenu())
                }
                // Checked after the request returns, so an answer for an account switched away
                // from or signed out of is dropped.
                if (!_signedIn.value || activeId != target) return@launch
                profile.getOrNull()?.let { _account.value = it; fresh = true; record(target, it); return@launch }
                // Logs with a one-based try number: the exception when the request failed,
                // otherwise a note that the answer held no profile.
                Tr.f("Couldn't read the account profile (try {0})", i + 1)
                    .let { m -> profile.exceptionOrNull()?.let { DebugLog.w(TAG, m, it) } ?: DebugLog.w(TAG, "$m: no profile in the answer") }
            }
        }
    }

    /** Stores a freshly read profile for [id] and collapses a re-sign-in of an already saved account into it. */
    @Synchronized
    private fun record(id: String?, a: Account) {
        var changed = false
        for (i in saved.indices) if (saved[i].id == id) {
            saved[i] = saved[i].copy(name = a.name, email = a.email, photo = a.thumbnailUrl)
            changed = true
        }
        // After re-signing in, the older entry with the same email is removed and the current id
        // kept; a blank email skips this.
        if (a.email.isNotBlank() && saved.removeAll { it.id != id && it.email == a.email }) changed = true
        if (changed) {
            persist()
            publish()
        }
    }

    /**
     * Refreshes the profile when it has not been read for the active account yet; a read already running is left alone.
     */
    fun ensureProfile() {
        // isActive != true covers both no job and a finished or cancelled one.
        if (_signedIn.value && !fresh && loading?.isActive != true) refreshProfile()
    }
}
