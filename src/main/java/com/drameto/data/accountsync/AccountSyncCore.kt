/*
 * Keeps one sync engine open exactly while the account is signed in, and runs the first-sign-in
 * import, a deferred push and the user-facing alerts around it. start() follows the account's
 * signedIn flow: true opens the engine and attaches it to every adapter, false closes it and,
 * unless this device is leaving on purpose, drops stale state and raises SIGNED_OUT_ELSEWHERE.
 * Import progress, the last successful sync time and the empty-account verdict persist in
 * import.json through load and save. Those two are synchronized on this instance, as are open,
 * closeEngine and sendHeldLater. Every sync result passes through note, which settles plays and
 * picks the alert, if any.
 */
package com.drameto.data.accountsync

import com.drameto.data.connect.KlangConnect
import com.drameto.data.storage.readSealedText
import com.drameto.data.storage.writeSealedText
import com.drameto.data.sync.ApiError
import com.drameto.data.sync.HlcClock
import com.drameto.data.sync.KlangAccount
import com.drameto.data.sync.KlangApi
import com.drameto.data.sync.NotSignedIn
import com.drameto.data.sync.SyncEngine
import com.drameto.data.sync.SyncResult
import com.drameto.data.sync.SyncState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The lifecycle of one [SyncEngine] against one [KlangAccount]: opening the
 * engine on sign-in, closing it on sign-out/wipe, the first-sign-in import,
 * the held-press scheduled push, and the "something needs you" decisions
 * read off sync results.
 *
 * What the engine moves is the [SyncAdapters]' business; the injected
 * [adapters] never see an engine except to attach it.
 */
class AccountSyncCore(
    val account: KlangAccount,
    private val api: KlangApi,
    private val dir: File,
    val adapters: SyncAdapters,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val scope: CoroutineScope,
    /** False: the engine gets an already-cancelled scope, so nothing is scheduled. */
    private val scheduled: Boolean = true,
    private val later: suspend (Long) -> Unit = { delay(it) },
) {
    // ignoreUnknownKeys lets a progress file with fields Progress lacks still decode, instead of
    // falling back to empty progress.
    private val json = Json { ignoreUnknownKeys = true }
    // Deleting this one file resets import steps, lastSuccessAt and the accountIsEmpty verdict
    // together.
    private val importFile = File(dir, "import.json")

    /** The one [SyncState] every mirror's outbox and the engine share. */
    private val state = SyncState(File(dir, "sync-state.json"))

    // Volatile because sync and captureAll read it without the lock while open and closeEngine
    // write it under the lock.
    @Volatile
    var engine: SyncEngine? = null
        private set
    // True only between an engine being attached to the adapters and the start of its closing.
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    // A single slot: a newer alert replaces an older one, except where note declines to overwrite.
    private val _needsYou = MutableStateFlow<SyncAlert?>(null)
    val needsYou: StateFlow<SyncAlert?> = _needsYou.asStateFlow()

    // Seeded from disk so the verdict survives a restart; null means not yet decided, which is
    // also what forgetSyncState sets.
    private val _accountIsEmpty = MutableStateFlow<Boolean?>(load().accountIsEmpty)
    val accountIsEmpty: StateFlow<Boolean?> = _accountIsEmpty.asStateFlow()

    /** True across sign-out/wipe so leaving is not read as being kicked out. */
    @Volatile
    private var signingOut = false

    val signedIn: StateFlow<Boolean> get() = account.signedIn

    // held is the pending push job; it is read and replaced only under this instance's lock or by
    // the job itself.
    private var watch: Job? = null
    private var held: Job? = null

    // An import that was started but has fewer done steps than ImportStep has entries counts as
    // unfinished; one never started reads false.
    val importUnfinished: Boolean
        get() {
            val p = load()
            return p.started && p.done.size < ImportStep.entries.size
        }

    /**
     * Forget state left behind by a session that is gone, and follow the
     * session from now on.
     */
    fun start() {
        // While signed out, an import file, a nonzero cursor or queued ops are leftovers of a
        // session that is gone, so they are dropped before anything else runs.
        if (!account.signedIn.value &&
            (importFile.exists() || state.cursor != 0L || state.outbox.isNotEmpty())
        ) {
            forgetStale()
        }
        // A StateFlow delivers its current value first and then each change; false while
        // signingOut is false, after an engine was open, is treated as the session ending
        // elsewhere (a start while signed out is not).
        watch = scope.launch {
            account.signedIn.collect { signedIn ->
                if (signedIn) open() else if (!signingOut && engine != null) endedElsewhere()
            }
        }
    }

    // The watcher is cancelled first so a late signedIn change cannot reopen the engine after it
    // is closed.
    fun close() {
        watch?.cancel()
        closeEngine()
    }

    /** Open the engine, or do nothing if it is open or there is no session. */
    @Synchronized
    private fun open() {
        // A second call is a no-op, and without a device id there is no session, so ready stays
        // false.
        if (engine != null) return
        val device = account.deviceId() ?: return
        // Unscheduled: a scope that is already cancelled.
        val sync = if (scheduled) null else CoroutineScope(Job()).also { it.cancel() }
        val e = SyncEngine(
            api = api,
            account = account,
            state = state,
            collections = adapters.all,
            clock = HlcClock(device, clock),
            scope = sync,
            now = clock,
            afterPull = ::captureAll,
            onSynced = { KlangConnect.synced() },
        )
        // The engine is set before the adapters attach and ready flips, so anything reacting to
        // ready finds it.
        engine = e
        adapters.all.forEach { it.attach(e) }
        _ready.value = true
    }

    @Synchronized
    private fun closeEngine() {
        // The pending push is cancelled so it does not fire once the engine is gone.
        held?.cancel()
        held = null
        val e = engine ?: return
        // Adapters are detached and the field cleared before e.close(), so no caller picks up an
        // engine that is closing.
        adapters.all.forEach { it.attach(null) }
        engine = null
        _ready.value = false
        e.close()
    }

    /**
     * The session ended without this device asking: close the engine, drop
     * what was queued for the dead identity, and tell the user.
     */
    private fun endedElsewhere() {
        // The engine is closed before its state is cleared beneath it.
        closeEngine()
        forgetStale()
        _needsYou.value = SyncAlert.SIGNED_OUT_ELSEWHERE
    }

    /** Drop the sync state of a session that is gone, keeping unsent local edits. */
    private fun forgetStale() {
        // Ids still queued, per collection, are handed back as unsent.
        val queued = state.outbox.groupBy { it.collection }.mapValues { it.value.map { op -> op.id }.toSet() }
        adapters.plays.keepUnsent(queued["plays"].orEmpty())
        adapters.playlists.keepUnsent(queued["playlists"].orEmpty())
        forgetSyncState(keepPlaylistEdits = true)
    }

    /** Drop the dead identity's sync state: mirror baselines, outbox, cursor and import progress. */
    private fun forgetSyncState(keepPlaylistEdits: Boolean = false) {
        // Baselines, outbox, cursor and import progress all go, so the next session starts from a
        // fresh pull.
        adapters.mirrors.forEach { it.resetBaseline() }
        if (!keepPlaylistEdits) adapters.playlists.reset()
        state.clear()
        importFile.delete()
        _accountIsEmpty.value = null
    }

    // ---- enqueue + held-press scheduler ----------------------------------

    /**
     * Capture every mirror and arm the held-press push; a no-op before the
     * first pull.
     */
    fun captureAll() {
        // Without an engine, or before the import's first pull, nothing is captured, so local data
        // is not queued against server state not yet seen.
        if (engine == null || !pulledYet()) return
        adapters.mirrors.forEach { it.capture() }
        adapters.plays.capture()
        sendHeldLater()
    }

    @Synchronized
    private fun sendHeldLater() {
        // Each call cancels any pending push and re-arms at the earliest due time, so repeated
        // captures never stack jobs.
        held?.cancel()
        held = null
        // The earliest moment any mirror wants its changes sent.
        val due = adapters.mirrors.mapNotNull { it.dueAt() }.minOrNull() ?: return
        val job = scope.launch {
            // If due is 10000 and the clock reads 7000, the wait is 3000; a due time already past
            // waits 0.
            later((due - clock()).coerceAtLeast(0L))
            // Cleared before sync, because sync calls captureAll and sendHeldLater, which would
            // otherwise cancel this very job.
            synchronized(this@AccountSyncCore) { held = null }
            // An exception from sync is dropped here, ending only this push.
            runCatching { sync() }
        }
        held = job
    }

    // Either the import's first pull succeeded, or every import step is already recorded done.
    private fun pulledYet(): Boolean {
        val p = load()
        return p.pulled || p.done.containsAll(ImportStep.entries)
    }

    /**
     * One round-trip: capture, push, pull. Null when there is no open engine
     * (signed out); a typed failure otherwise.
     */
    suspend fun sync(): SyncResult? {
        val e = engine ?: return null
        // Local changes are captured first so the push carries them.
        captureAll()
        val result = try {
            e.syncNow()
        } catch (_: NotSignedIn) {
            // The session ended meanwhile; not an outcome.
            return null
        }
        note(result)
        return result
    }

    private fun note(result: SyncResult) {
        // Read after the round-trip, so the set holds the play ops still left in the outbox.
        val uploaded = state.outbox.filter { it.collection == "plays" }.map { it.id }.toSet()
        adapters.plays.settle(uploaded)
        val now = clock()
        if (result.error == null) {
            save(load().copy(lastSuccessAt = now))
            // Success clears only the alerts a later sync can resolve; SIGNED_OUT_ELSEWHERE stays.
            if (_needsYou.value == SyncAlert.UNREACHABLE || _needsYou.value == SyncAlert.SIGN_IN_AGAIN) {
                _needsYou.value = null
            }
            return
        }
        // The session ending shows its own message; it is not overwritten.
        if (!account.signedIn.value || _needsYou.value == SyncAlert.SIGNED_OUT_ELSEWHERE) return
        val err = result.error
        if (err is ApiError.Conflict && err.code == "sign_in_again") {
            _needsYou.value = SyncAlert.SIGN_IN_AGAIN
            return
        }
        // Only network and server failures count toward UNREACHABLE; other errors leave the alert
        // as it was.
        if (err is ApiError.Network || err is ApiError.Server) {
            val since = load().lastSuccessAt ?: run {
                // A first failure opens the window, so "nothing has ever
                // synced" cannot prompt instantly.
                save(load().copy(lastSuccessAt = now))
                now
            }
            // With the last success on day 0, a failure on day 2 shows nothing and one at exactly
            // day 3 raises UNREACHABLE, since the test is >=.
            if (now - since >= UNREACHABLE_MS) _needsYou.value = SyncAlert.UNREACHABLE
        }
    }

    // ---- first-sign-in import --------------------------------------------

    /**
     * Open the engine and run the import steps in order, committing each
     * step's progress durably behind it. A resumed import does not redo
     * finished steps.
     */
    fun afterSignIn(): Flow<ImportProgress> = flow {
        // Nothing runs until the flow is collected; if open finds no session the engine stays null
        // and NotSignedIn is thrown.
        open()
        val e = engine ?: throw NotSignedIn()
        _needsYou.value = null

        val p0 = load()
        // Seeding lastSuccessAt starts the unreachable window at the import rather than leaving it
        // unset.
        save(p0.copy(started = true, lastSuccessAt = p0.lastSuccessAt ?: clock()))

        // This first count is the history total; later counts are subtracted from it to report
        // progress.
        val historyTotal = adapters.plays.exportExisting()

        val pull = e.syncNow()
        // check throws the result's error, ending the flow before pulled is recorded.
        pull.check()
        save(load().copy(pulled = true))
        if (load().accountIsEmpty == null) {
            // Decided only once: a resumed import keeps the verdict stored by its first pull.
            val empty = pull.pulled == 0 && state.cursor == 0L
            save(load().copy(accountIsEmpty = empty))
            _accountIsEmpty.value = empty
        }

        step(ImportStep.SETTINGS_AND_SIGNINS) {
            adapters.playsClear.adoptCurrent()
            adapters.settingsAndServices.sumOf { it.capture() }
        }
        step(ImportStep.LIKES_AND_HIDDEN) { adapters.library.sumOf { it.capture() } }
        step(ImportStep.PLAYLISTS) { adapters.playlists.exportExisting() }

        // History last.
        val waiting = adapters.plays.exportExisting()
        // With a total of 500 and 120 still waiting, this reports 380 of 500.
        emit(ImportProgress(ImportStep.HISTORY, done = historyTotal - waiting, total = historyTotal))

        e.syncNow().check()
        val left = adapters.plays.exportExisting()
        markDone(ImportStep.HISTORY)
        emit(ImportProgress(ImportStep.HISTORY, done = historyTotal - left, total = historyTotal))

        // PICKER has no work here; it is marked done and reported as 1 of 1.
        markDone(ImportStep.PICKER)
        emit(ImportProgress(ImportStep.PICKER, done = 1, total = 1))

        // A final pass to push what the steps above queued.
        val push = e.syncNow()
        push.check()
        note(push)
    }

    private suspend fun FlowCollector<ImportProgress>.step(
        step: ImportStep,
        work: () -> Int,
    ) {
        // A finished step is not redone.
        val n = if (load().done.contains(step)) 0 else work()
        markDone(step)
        emit(ImportProgress(step, done = n, total = n))
    }

    private fun SyncResult.check() {
        error?.let { throw it }
    }

    private fun markDone(step: ImportStep) {
        val p = load()
        save(p.copy(done = p.done + step))
    }

    // ---- sign-out / delete -----------------------------------------------

    /**
     * Sign out, then close the engine and clear every local store, whether
     * or not the sign-out succeeded.
     */
    suspend fun signOut(keepDownloads: Boolean) {
        // Set before signing out so the signedIn false this causes is not taken as ending
        // elsewhere.
        signingOut = true
        try {
            account.signOut()
        } finally {
            // Runs even if signOut throws; that exception still propagates after the stores are
            // cleared.
            leave(keepDownloads)
        }
    }

    /**
     * Delete the account, then leave as [signOut] does. If the deletion
     * fails, nothing is cleared.
     */
    suspend fun deleteAccount(password: CharArray) {
        signingOut = true
        try {
            account.deleteAccount(password)
        } catch (e: Throwable) {
            // The session still stands unless it ended meanwhile; in that
            // case the open engine is closed here.
            signingOut = false
            // endedElsewhere runs only if the engine is still open.
            if (!account.signedIn.value && engine != null) endedElsewhere()
            throw e
        }
        // Deleting the account always keeps downloads.
        leave(keepDownloads = true)
    }

    private fun leave(keepDownloads: Boolean) {
        try {
            closeEngine()
            // Mirror stores are wiped before the adapters' other stores and the sync state.
            adapters.mirrors.forEach { it.wipeStore() }
            adapters.clearStores(keepDownloads)
            forgetSyncState()
            _needsYou.value = null
        } finally {
            // signingOut is reset even if clearing throws, so a later signedIn false is read
            // normally again.
            signingOut = false
        }
    }

    // Every field has a default, so a partial file or a missing one decodes to sensible progress.
    @Serializable
    private data class Progress(
        val started: Boolean = false,
        val done: Set<ImportStep> = emptySet(),
        val accountIsEmpty: Boolean? = null,
        val lastSuccessAt: Long? = null,
        /** True once the import's first pull has succeeded. */
        val pulled: Boolean = false,
    )

    @Synchronized
    private fun load(): Progress = try {
        if (importFile.isFile) json.decodeFromString(Progress.serializer(), readSealedText(importFile)) else Progress()
    } catch (_: Exception) {
        // An unreadable import file reads as no progress.
        Progress()
    }

    @Synchronized
    private fun save(p: Progress) {
        // Written to a temp file and renamed, so a crash mid-write leaves the previous import.json
        // intact; where renameTo will not replace an existing file, the old one is deleted and the
        // rename retried.
        importFile.parentFile?.mkdirs()
        val tmp = File(importFile.path + ".tmp")
        writeSealedText(tmp, json.encodeToString(Progress.serializer(), p))
        if (!tmp.renameTo(importFile)) {
            importFile.delete()
            tmp.renameTo(importFile)
        }
    }

    companion object {
        /** 3 days. */
        const val UNREACHABLE_MS: Long = 3L * 24 * 60 * 60 * 1000
    }
}
