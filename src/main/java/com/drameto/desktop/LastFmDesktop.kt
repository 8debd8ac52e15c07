/*
 * Keeps a Last.fm scrobble queue and login for the desktop app, and talks to the Last.fm web
 * service with signed form POSTs. State lives in one MutableStateFlow loaded at startup from a
 * sealed JSON file. Every change goes through update, which swaps the flow value and rewrites the
 * file without the session. The session itself is read from and written to the shared LastFm
 * engine: adopt and refreshFromShared mirror it into local state, and a changed account empties
 * the queue. Sign-in runs as one cancellable coroutine that fetches a token, opens the approval
 * page and polls, while flush drains the queue in ordered batches under a mutex.
 */
package com.drameto.desktop

import com.drameto.data.Http
import com.drameto.data.lastfm.LastFm
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import java.awt.Desktop
import java.io.File
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Desktop Last.fm scrobbler: MD5-signed calls to the ws.audioscrobbler.com 2.0 web service.
 * This build ships no Last.fm keys, so the user pastes their own API key + secret.
 *
 * Covers the persisted scrobble queue flushed in batches, now-playing pings, and the
 * token -> approve in browser -> poll auth.getSession flow.
 */
object LastFmDesktop {
    /** klang.lastfm.host points both at another host (a stand-in server). */
    private val API get() = System.getProperty("klang.lastfm.host")?.let { "$it/2.0/" } ?: "https://ws.audioscrobbler.com/2.0/"
    private val AUTH_PAGE get() = System.getProperty("klang.lastfm.host")?.let { "$it/api/auth/" } ?: "https://www.last.fm/api/auth/"
    private const val MAX_QUEUED = 500      // bounded so a long offline stretch can't eat memory
    private const val BATCH = 50            // scrobbles per request
    private const val MIN_TRACK_S = 30.0    // shorter than this never qualifies
    private const val LISTEN_CAP_S = 240.0  // half a song or four minutes, the lesser
    /**
     * Polling every 3 s for at most 300 s gives up to 100 getsession attempts before sign-in
     * reports a timeout.
     */
    private const val APPROVAL_POLL_MS = 3_000L
    private const val APPROVAL_TIMEOUT_MS = 300_000L

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * SupervisorJob keeps one failed flush, ping or sign-in coroutine from cancelling the others
     * launched on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sending = Mutex() // one flush at a time: never double-submit a batch
    /**
     * Declared above _state because that initialiser calls load, which reads this path; placed
     * below, the field would still be unset during that first load.
     */
    private var file = File(System.getProperty("user.home"), ".klang/lastfm.json")

    internal val _state = MutableStateFlow(load())
    val state: StateFlow<State> = _state.asStateFlow()
    private val _waiting = MutableStateFlow(false)
    val waiting: StateFlow<Boolean> = _waiting.asStateFlow()
    /**
     * Holds the running sign-in coroutine so a second signIn, cancelSignIn or signOut can cancel
     * it.
     */
    private var approval: Job? = null

    /** Points the store at another file (smoke tests use a throwaway one).
     *  Reloads at once: adopting a link must not reuse another file's state object. */
    internal fun useFile(at: File) { file = at; _state.value = load() }

    /** This build carries no keys of its own (both are blank), so users paste theirs. */
    val buildHasKeys: Boolean get() = "".isNotBlank() && "".isNotBlank()

    /** The keys this app signs with: the build's baked ones, else the user's pasted pair. */
    private fun loginKeys(s: State = _state.value): Pair<String, String>? = when {
        buildHasKeys -> "" to ""
        // Both pasted values must be non-blank; one alone yields null and signIn refuses to start.
        s.ownKey.isNotBlank() && s.ownSecret.isNotBlank() ->
            s.ownKey to s.ownSecret
        else -> null
    }

    // -- User actions (bridged from the settings UI) --

    fun setOwnKeys(key: String, secret: String) = update {
        // Trimmed so whitespace picked up while pasting doesn't end up in the api_key parameter or
        // the signature.
        it.copy(ownKey = key.trim(), ownSecret = secret.trim())
    }

    fun setScrobbling(on: Boolean) = update { it.copy(scrobbling = on) }

    /** Drops the shared login and the queue with it. */
    fun signOut() {
        // Cancelling first stops a pending approval poll from adopting a session after the
        // sign-out.
        cancelSignIn()
        LastFm.signOut()
        update { it.copy(session = null, queue = emptyList()) }
    }

    /** A sign-in landed: hand it to the shared engine, then mirror it here. */
    internal fun adopt(session: Session) {
        // The shared engine gets the user, the session key and the key/secret that signed it, so
        // sharedSession can rebuild the same Session even if the pasted keys change later.
        LastFm.syncRestore(buildJsonObject {
            put("user", JsonPrimitive(session.user))
            put("session", JsonPrimitive(session.key))
            put("key", JsonPrimitive(session.apiKey))
            put("secret", JsonPrimitive(session.secret))
        })
        // Reading back through the shared engine, rather than setting state directly, keeps this
        // object's session equal to what LastFm actually stored.
        refreshFromShared()
    }

    /**
     * The two engines share ONE Last.fm login (LastFm in :data is authoritative): when it
     * changed underneath us, mirror the shared login into our state.
     */
    internal fun refreshFromShared() {
        val shared = sharedSession()
        // Session is a data class, so this compares field by field; an unchanged login triggers no
        // update and no file write.
        if (shared == _state.value.session) return
        update {
            // A sign-out or account swap drops the queue; a sign-in keeps it so one flush
            // replays every offline play under the new account.
            val gone = it.session != null && (shared == null || shared.user != it.session.user)
            // E.g. user A to null or to user B empties the queue, while null to A keeps it.
            it.copy(session = shared, queue = if (gone) emptyList() else it.queue)
        }
    }

    /** The shared login in our own shape, or null when LastFm is out. */
    private fun sharedSession(s: State = _state.value): Session? {
        // Anything other than a JSON object, including null, counts as signed out.
        val o = LastFm.syncExport() as? JsonObject ?: return null
        // A missing or non-primitive field reads as empty, so a single emptiness check covers both
        // cases.
        fun str(k: String): String = (o[k] as? JsonPrimitive)?.content ?: ""
        val keys = loginKeys(s)
        // A login that doesn't say which key/secret signed it falls back to ours.
        val key = str("key").ifEmpty { keys?.first.orEmpty() }
        val secret = str("secret").ifEmpty { keys?.second.orEmpty() }
        // Session key, API key and secret must all be present; the user name may be empty.
        return if (str("session").isNotEmpty() && key.isNotEmpty() && secret.isNotEmpty())
            Session(str("session"), str("user"), key, secret) else null
    }

    /** Requests a token, opens the approval page in the browser and polls for the session;
     *  reports to done with null on success, else the error text. */
    fun signIn(done: (error: String?) -> Unit) {
        // Without keys the callback fires at once on the caller's thread and no coroutine starts.
        val keys = loginKeys() ?: run { done("Add a Last.fm API key and secret first."); return }
        // Cancelling an earlier attempt first means only one approval loop polls and reports at a
        // time.
        cancelSignIn()
        _waiting.value = true
        approval = scope.launch {
            try {
                val (key, secret) = keys
                // The token request is signed with the app keys but carries no session key, since
                // none exists yet.
                val token = call(mapOf("method" to "auth.gettoken"), keys)
                    .optString("token").ifEmpty { throw IOException("Last.fm sent no token") }
                openInBrowser("$AUTH_PAGE?api_key=$key&token=$token")
                var waited = 0L
                // Each round waits before asking, so the first getsession goes out 3 s after the
                // browser opens.
                while (waited < APPROVAL_TIMEOUT_MS) {
                    delay(APPROVAL_POLL_MS)
                    waited += APPROVAL_POLL_MS
                    val session = try {
                        call(mapOf("method" to "auth.getsession", "token" to token), keys)
                    } catch (e: LastFmError) {
                        // 14 and 4: approval still pending, keep polling. 15 and 26: the key is retired.
                        if (e.code == 14 || e.code == 4) continue
                        if (e.code == 15 || e.code == 26) throw IOException("This Last.fm key was retired. Create your own at last.fm/api/account/create.")
                        throw e
                    }
                    val name = session.getJSONObject("session").getString("name")
                    val sk = session.getJSONObject("session").getString("key")
                    // The Session records the key and secret used here, so later scrobbles are
                    // signed with the same pair that created it.
                    adopt(Session(sk, name, key, secret))
                    flush()
                    done(null)
                    return@launch
                }
                done("Last.fm didn't confirm in time. Try again.")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                done(e.message ?: "Last.fm sign-in failed.")
            } finally {
                // Runs on every exit; a cancelled attempt leaves the flag to cancelSignIn and any
                // newer attempt, so the waiting flag never sticks at true.
                if (isActive) _waiting.value = false
            }
        }
    }

    fun cancelSignIn() {
        approval?.cancel()
        approval = null
        _waiting.value = false
    }

    private fun openInBrowser(url: String) {
        // Any failure to launch the browser, including a platform without Desktop support, becomes
        // an IOException. It carries the URL, so the sign-in error text tells the user where to
        // go.
        runCatching { Desktop.getDesktop().browse(URI(url)) }.recoverCatching {
            // Where Java can't browse (Linux without GNOME's libraries), xdg-open hands the page
            // to the user's browser; Windows keeps the failure.
            if (System.getProperty("os.name").lowercase().contains("win")) throw it
            ProcessBuilder("xdg-open", url).start()
        }.onFailure {
            throw IOException("Couldn't open the browser. Open $url yourself.")
        }
    }

    /** Last.fm's api_sig: the name+value pairs sorted by name, then the secret, MD5 in hex. */
    internal fun signature(params: Map<String, String>, secret: String): String {
        // E.g. {method=auth.gettoken, api_key=K} with secret S hashes the text
        // "api_keyKmethodauth.gettokenS".
        val text = params.toSortedMap().entries.joinToString("") { "${it.key}${it.value}" } + secret
        return MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /** One signed POST; a Last.fm error reply becomes a [LastFmError]. */
    private fun call(params: Map<String, String>, keys: Pair<String, String>, sk: String? = null): JSONObject {
        val all = buildMap<String, String> {
            putAll(params)
            put("api_key", keys.first)
            sk?.let { put("sk", it) }
        }
        val body = FormBody.Builder().apply {
            all.forEach { (k, v) -> add(k, v) }
            add("api_sig", signature(all, keys.second))
            // format is added after api_sig is computed, so it is left out of the signed text.
            add("format", "json")
        }.build()
        // execute blocks the calling thread, so every caller runs on the IO scope; use closes the
        // response on every path.
        Http.client.newCall(Request.Builder().url(API).post(body).build()).execute().use { r ->
            val obj = runCatching { JSONObject(r.body!!.string()) }.getOrNull()
                ?: throw IOException("Last.fm answered ${r.code}")
            // Last.fm can report a refusal inside a parseable body, so the error field is checked
            // whatever the HTTP status. Its numeric code travels in LastFmError.
            if (obj.has("error")) {
                throw LastFmError(obj.optInt("error"), obj.optString("message", "Last.fm refused the request"))
            }
            return obj
        }
    }

    /** The first credited artist: "A, B", "A & B", "A x B", "A feat. B" and "A ft. B" give A. */
    internal fun primaryArtist(artist: String): String =
        artist.split(", ", " & ", " x ", " feat. ", " ft. ").first().trim().ifEmpty { artist }

    /** Known-short tracks never count; an unknown duration (0) needs the full cap. */
    internal fun isListen(heardS: Double, durationS: Double): Boolean {
        // Durations from 0.1 s up to but not including 30 s are too short; 0 means unknown and
        // skips this check.
        if (durationS in 0.1..<MIN_TRACK_S) return false
        // E.g. a 200 s track needs 100 s heard, while a 600 s track or an unknown-length one needs
        // 240 s.
        val needed = if (durationS > 0) minOf(durationS / 2, LISTEN_CAP_S) else LISTEN_CAP_S
        return heardS >= needed
    }

    /** Sends the queue in ordered batches; a failed batch stays queued for the next flush. */
    fun flush() {
        scope.launch {
            // start launches flush from a coroutine and flush launches again, so several flushes
            // can be pending; the mutex runs them one after another.
            sending.withLock {
                // Without a session the queue is left alone until a flush after sign-in.
                val session = _state.value.session ?: return@withLock
                while (true) {
                    // Each round rereads the queue, so plays added during a send join later
                    // batches; e.g. 120 queued go out as 50, 50 and 20.
                    val batch = _state.value.queue.take(BATCH)
                    if (batch.isEmpty()) break
                    val params = mutableMapOf("method" to "track.scrobble")
                    batch.forEachIndexed { i, s ->
                        params["artist[$i]"] = s.artist
                        params["track[$i]"] = s.track
                        params["timestamp[$i]"] = s.timestamp.toString()
                        s.album?.let { params["album[$i]"] = it }
                        s.durationS?.let { params["duration[$i]"] = it.toString() }
                    }
                    try {
                        call(params, session.apiKey to session.secret, session.key)
                    } catch (e: IOException) {
                        // 9 = invalid session key: sign out instead of looking connected.
                        if ((e as? LastFmError)?.code == 9) signOut()
                        // A network or Last.fm error ends this flush, leaving the failed batch and
                        // everything behind it queued in order.
                        return@withLock
                    }
                    // Removes exactly the sent count from the front, so plays appended meanwhile
                    // stay queued behind it.
                    update { it.copy(queue = it.queue.drop(batch.size)) }
                }
            }
        }
    }

    /** Announces the track as now playing. */
    internal fun nowPlaying(s: Scrobble) {
        // The session is captured before launching, so the ping is signed with the login that is
        // current at call time.
        val session = _state.value.session ?: return
        scope.launch {
            val params = mutableMapOf("method" to "track.updateNowPlaying", "artist" to s.artist, "track" to s.track)
            s.album?.let { params["album"] = it }
            s.durationS?.let { params["duration"] = it.toString() }
            // Failures are swallowed; a missed now-playing notice is neither retried nor queued.
            runCatching { call(params, session.apiKey to session.secret, session.key) }
        }
    }

    /** Follows the shared login, sends whatever the last run left queued, and scrobbles what
     *  the player plays from now on. */
    fun start() {
        // The launches are independent; flush reads the session from state only once it holds
        // the mutex.
        scope.launch { lastFmStart() }
        scope.launch { flush() }
        scope.launch { scrobbleLoop() }
    }

    // -- State store (atomic write: temp + rename) --

    @Synchronized
    internal fun update(change: (State) -> State) {
        // @Synchronized makes read-change-write atomic across IO threads, so concurrent updates
        // can't overwrite each other. The in-memory value changes even when the disk write below
        // fails.
        _state.value = change(_state.value)
        runCatching {
            // The session never touches disk: the shared LastFm engine owns it.
            file.parentFile.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            // The JSON goes to a sibling .tmp file first, so a crash mid-write leaves the previous
            // file intact.
            writeSealedText(tmp, json.encodeToString(State.serializer(), _state.value.copy(session = null)))
            // If the rename fails, for instance because the target already exists, the old file is
            // deleted and the rename retried.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }
    }

    private fun load(): State {
        // Adopt whatever login the shared engine holds, so a scrobble before any
        // settings visit still files under the linked account.
        val fromDisk = runCatching { json.decodeFromString(State.serializer(), readSealedText(file)) }.getOrDefault(State())
        // A failure in the shared engine leaves the session null instead of breaking startup. The
        // keys come from the file, as _state is not set yet.
        return fromDisk.copy(session = runCatching { sharedSession(fromDisk) }.getOrNull())
    }

    // -- Models --

    @Serializable data class Scrobble(
        val artist: String,
        val track: String,
        val album: String? = null,
        val timestamp: Long,
        val durationS: Long? = null,
    )

    /** Last.fm's session key for an account, with the API key and secret that signed it. */
    @Serializable
    data class Session(
        val key: String,
        val user: String,
        val apiKey: String,
        val secret: String,
    )

    /**
     * Only this class reaches disk, always with session null; defaults and ignoreUnknownKeys let
     * files with missing or extra fields still decode.
     */
    @Serializable data class State(
        val session: Session? = null,
        val scrobbling: Boolean = true,
        val ownKey: String = "",
        val ownSecret: String = "",
        val queue: List<Scrobble> = emptyList(),
    )

    /** A Last.fm protocol failure, kept structured: callers need the numeric code. */
    private class LastFmError(val code: Int, message: String) : IOException(message)

    /** The track currently being listened to and how far along it is. */
    internal class Listening(
        val id: String,
        var meta: Scrobble,
        var heard: Double = 0.0,
        var announced: Boolean = false,
        var done: Boolean = false,
    )
}
