/*
 * Wires the shared account-sync engine to the desktop's stores and decides when it syncs.
 * Construction builds the account, the adapters and the core, then follows the core's ready flow
 * to switch the playlist and taste engines on or off and to start or stop the change and timer
 * watchers. Every trigger (startup, focus, store change, timer) goes through syncSoon, which folds
 * overlapping requests into one retry loop. That loop calls syncWithRetry, and each attempt takes
 * syncLock so core.sync never runs twice at once. The first upload runs separately through
 * startImport and reports its progress in the import flow.
 */
package com.drameto.desktop.account

import android.content.Context
import com.drameto.data.DebugLog
import com.drameto.data.accountsync.AccountSyncCore
import com.drameto.data.accountsync.CollectionPlaysSync
import com.drameto.data.accountsync.FollowsAndProgress
import com.drameto.data.accountsync.LibraryMirrors
import com.drameto.data.accountsync.PlaylistOpLog
import com.drameto.data.accountsync.PlaylistOps
import com.drameto.data.accountsync.PlaysSync
import com.drameto.data.accountsync.SavedChaptersSync
import com.drameto.data.accountsync.ServicesSync
import com.drameto.data.accountsync.SharedSettings
import com.drameto.data.accountsync.SyncAdapters
import com.drameto.data.accountsync.SyncAlert
import com.drameto.data.accountsync.TasteSignals
import com.drameto.data.accountsync.TasteSync
import com.drameto.data.audiobooks.Audiobooks
import com.drameto.data.connect.KlangConnect
import com.drameto.data.history.History
import com.drameto.data.history.ListenedCollections
import com.drameto.data.library.LibraryStore
import com.drameto.data.library.ResumePoints
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.radio.Radio
import com.drameto.data.releases.NewReleases
import com.drameto.data.settings.AppSettings
import com.drameto.data.sync.AccountVault
import com.drameto.data.sync.ApiError
import com.drameto.data.sync.KlangAccount
import com.drameto.data.sync.KlangApi
import com.drameto.data.sync.MirrorBaseline
import com.drameto.data.sync.SyncResult
import com.drameto.data.sync.VaultCipher
import com.drameto.playback.QueueStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Desktop wiring for account sync: builds the shared [AccountSyncCore] over the desktop's stores
 * and syncs on start, on focus, on a periodic tick while the app runs, and shortly after any
 * store changes.
 */
class DesktopSync(
    context: Context,
    private val api: KlangApi,
    cipher: VaultCipher,
    deviceName: String,
    private val dir: File = File(context.filesDir, "klang-account"),
    private val scheduled: Boolean = true,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    // Held around each core.sync call, so a sync from the retry loop and a direct sync() call
    // queue behind each other instead of overlapping.
    private val syncLock = Mutex()

    // Registers the desktop service store under the account folder.
    init {
        // Kotlin runs initializers in declaration order, so this runs before the account, adapters
        // and core below are created.
        DesktopServices.register(File(dir, "services"), cipher)
    }

    // The vault file sits in the same account folder and uses the same cipher as the services
    // store registered above.
    val account = KlangAccount(api, AccountVault(File(dir, "vault.bin"), cipher), deviceName)

    val signedIn: StateFlow<Boolean> get() = account.signedIn
    // A getter with no backing field, so core is read on each access rather than during
    // construction, before core is initialized further down.
    val needsYou: StateFlow<SyncAlert?> get() = core.needsYou

    /** The sync adapters: plays, shared settings and services, the library mirrors,
     *  playlist ops and taste signals. */
    internal val adapters = SyncAdapters(
        plays = PlaysSync(
            History, System::currentTimeMillis, File(dir, "plays-in-flight.json"),
        ) { account.deviceId().orEmpty() },
        playsClear = PlaysSync.clearMirror(History, MirrorBaseline(File(File(dir, "mirrors"), "playsclear.json"))),
        settingsAndServices = listOf(
            SharedSettings.mirror(File(dir, "mirrors")),
            ServicesSync.mirror(File(dir, "mirrors")),
        ),
        library = LibraryMirrors.create(File(dir, "mirrors"), LibraryStore, listOf(FollowsAndProgress.radio()) + FollowsAndProgress.podcasts())
            + FollowsAndProgress.create(File(dir, "mirrors"))
            + CollectionPlaysSync.mirror(File(dir, "mirrors"))
            + SavedChaptersSync.mirror(File(dir, "mirrors")),
        playlists = PlaylistOpLog(File(dir, "playlist-ops.json"), LibraryStore),
        taste = TasteSignals(),
        clearStores = ::clearStores,
    )

    /** The shared sync engine, started right away. */
    internal val core = AccountSyncCore(account, api, dir, adapters, scope = scope, scheduled = scheduled)
        .apply { start() }

    /** The capture and periodic-tick watchers, running only while [AccountSyncCore.ready]
     *  and [scheduled]. */
    private var watchers: Job? = null

    init {
        scope.launch {
            // Each change of ready cancels the previous watchers before deciding on new ones, so
            // at most one watcher job exists. When ready turns false, both engines are handed
            // null.
            core.ready.collect { ready ->
                // The playlist op log and taste signals go to their engines only while the core is ready.
                PlaylistOps.active = if (ready) adapters.playlists else null
                // This runs on every transition to ready, not only the first one.
                if (ready) LibraryStore.reportMigratedPlaylists()
                TasteSync.active = if (ready) adapters.taste else null
                watchers?.cancel()
                // When scheduled is false, no watchers ever start, so only explicit calls sync.
                watchers = if (ready && scheduled) watch() else null
            }
        }
    }

    // --- first upload

    private val _import = MutableStateFlow(ImportState())
    val import: StateFlow<ImportState> = _import.asStateFlow()

    /** Runs the first upload, recording each step's progress in [import]. */
    suspend fun importNow() {
        // Reset at the start of every run, so a rerun after an interruption starts with no steps
        // and interrupted false.
        _import.value = ImportState()
        // Marks the state once the core knows whether the account is empty.
        val pulled = scope.launch {
            // Null means the core doesn't know yet. The first non-null value, true or false, marks
            // the pull as done.
            core.accountIsEmpty.collect { empty ->
                if (empty != null) _import.value = _import.value.copy(pulled = true)
            }
        }
        try {
            // Each emitted progress is recorded under its own step, so the UI sees every step's
            // latest progress.
            core.afterSignIn().collect { progress ->
                _import.value = _import.value.copy(
                    steps = _import.value.steps + (progress.step to progress),
                )
            }
            // Reached only if the flow completes. An exception skips this line, goes to
            // startImport, and leaves done false.
            _import.value = _import.value.copy(pulled = true, done = true)
        } finally {
            // The watcher only matters while the upload runs.
            pulled.cancel()
        }
    }

    /** Starts the first upload unless one is already running; a failure is logged and marked
     *  as interrupted. */
    @Synchronized
    fun startImport() {
        val inFlight = importJob
        // @Synchronized makes this check and the assignment below one atomic step, so two quick
        // calls can't start two uploads.
        if (inFlight != null && inFlight.isActive) return
        importJob = scope.launch {
            try {
                importNow()
            } catch (e: CancellationException) {
                // On the JVM, kotlinx's CancellationException is this same class. Rethrowing it
                // lets a cancelled scope end the job instead of marking it interrupted.
                throw e
            } catch (e: Exception) {
                DebugLog.w("DesktopSync", "The first upload stopped; it goes on next time", e)
                val current = _import.value
                // Only interrupted changes; the steps and pulled recorded so far stay visible.
                _import.value = current.copy(interrupted = true)
            }
        }
    }

    private var importJob: Job? = null

    // --- on-demand sync

    private var retrying: Job? = null
    // A pending sync request. It is read and cleared only under this object's monitor.
    private var again = false
    // Volatile because onFocus isn't synchronized. It starts at 0, so the first focus always
    // passes the gap check.
    @Volatile private var focusedAt = 0L

    init {
        // Catch up once at startup when already signed in.
        if (scheduled) {
            scope.launch {
                // The sign-in state is read once, when this coroutine starts. Signing in later is
                // not caught here.
                if (!account.signedIn.value) return@launch
                // A first upload that was cut off mid-way left its marker: go straight back
                // and finish it rather than running a full sync first.
                if (core.importUnfinished) startImport() else syncSoon()
            }
        }
    }

    /**
     * Wants a sync, but doesn't pile them up: one runs, and anything asked for while it's away
     * leaves exactly one more queued for after, however many callers ask for one in between.
     */
    @Synchronized
    fun syncSoon() {
        // The flag is set before the running check. For example, three calls during a running sync
        // all set the same flag, so the loop runs exactly one more sync.
        again = true
        // A running loop picks the request up through takeAgain.
        if (retrying?.isActive == true) return
        retrying = scope.launch {
            while (takeAgain()) {
                // A failed sync is logged and the loop moves on to check for another request.
                runCatching { syncWithRetry() }
                    .onFailure { DebugLog.w(TAG, "Sync failed", it) }
            }
        }
    }

    @Synchronized
    private fun takeAgain(): Boolean = again.also {
        // The only place the whole job is allowed to end, so anyone asking for a sync always
        // either lands in the loop the running job is mid-check on, or gets to start a new one.
        again = false
        // Clearing retrying under the same lock that syncSoon checks it under means a request
        // can't land in the gap between the loop ending and a new loop starting.
        if (!it) retrying = null
    }

    /** Runs the core's sync, one at a time. */
    suspend fun sync(): SyncResult? = syncLock.withLock { core.sync() }

    /** Focus events within [FOCUS_GAP_MS] of the last handled one are ignored. */
    fun onFocus() {
        if (!signedIn.value) return
        val now = System.currentTimeMillis()
        // A focus 10_000 ms after the last handled one is ignored and doesn't move focusedAt, so
        // the 20 s gap is always measured from the last handled focus.
        if (now - focusedAt < FOCUS_GAP_MS) return
        focusedAt = now
        KlangConnect.tryNow()
        syncSoon()
    }

    /** Retries network and server errors once a minute while signed in; any other result is
     *  returned as is. */
    suspend fun syncWithRetry(): SyncResult? {
        while (true) {
            // A null from the core ends the loop at once with no retry.
            val result = sync() ?: return null
            val transient = result.error is ApiError.Network || result.error is ApiError.Server
            if (!transient) return result
            // sleep is the injectable delay, and it runs outside syncLock. For example, two
            // network failures followed by a success take three syncs and two one-minute waits.
            sleep(RETRY_MS)
            // Signing out during the wait stops the retries.
            if (!signedIn.value) return null
        }
    }

    // --- lifecycle

    suspend fun signOut() = core.signOut(true)

    suspend fun deleteAccount(password: CharArray) = core.deleteAccount(password)

    fun close() {
        // Watchers, the retry loop and the first upload are cancelled before the core is closed.
        // The scope itself stays open.
        watchers?.cancel()
        retrying?.cancel()
        importJob?.cancel()
        core.close()
    }

    // --- capture

    private fun watch(): Job = scope.launch {
        // Any store change after its current value triggers a capture and a sync.
        launch {
            // Every store whose changes should reach the account, plus each services slot's change
            // flow.
            val stores = listOf<Flow<Any?>>(
                History.records,
                History.podcastPlays,
                LibraryStore.playlists,
                LibraryStore.smartPlaylists,
                LibraryStore.liked,
                LibraryStore.hidden,
                LibraryStore.savedLists,
                LibraryStore.disliked,
                Radio.favourites,
                NewReleases.followed,
                Podcasts.subscriptions,
                Podcasts.progress,
                Podcasts.saved,
                Podcasts.chapters,
                Audiobooks.progress,
                ResumePoints.points,
                AppSettings.state,
                ListenedCollections.plays,
                QueueStore.moments,
            ) + ServicesSync.slots().map { it.changes }
            // drop(1) skips the first emission from each flow, which for a state flow is the value
            // it already holds, so only later changes count. For example, edits at 0 s, 1.5 s and
            // 3 s produce a single capture at 5 s.
            stores.map { it.drop(1) }
                .merge()
                // A run of quick edits becomes one capture rather than one per change.
                .debounce(CAPTURE_DEBOUNCE_MS)
                .collect {
                    // A failed capture is logged; the sync still runs.
                    runCatching { core.captureAll() }.exceptionOrNull()
                        ?.let { DebugLog.w(TAG, "Couldn't capture changes", it) }
                    // The sync runs whether or not the capture succeeded.
                    syncSoon()
                }
        }

        // A sync now and then while the app runs, between the focus catch-ups.
        launch {
            while (isActive) {
                // The first periodic sync comes a full PERIOD_MS after the watchers start. The
                // loop ends when the watchers job is cancelled.
                delay(PERIOD_MS)
                syncSoon()
            }
        }
    }

    /** Sign-out reset for the core: wipes history, the queue and the Klang playlists.
     *  [keepDownloads] isn't used on desktop. */
    private fun clearStores(@Suppress("UNUSED_PARAMETER") keepDownloads: Boolean) {
        // The Connect session is told about the sign-out before any local data is wiped.
        KlangConnect.signedOut()
        History.wipeForSignOut()
        QueueStore.wipeForSignOut()
        // The ids of every current Klang and smart playlist are gathered before the call. They go
        // in as the third argument, alongside empty incoming lists, through the same path sync
        // uses to apply playlists.
        val downloadedKlang = LibraryStore.klangPlaylists.map { it.id }
        val downloadedSmart = LibraryStore.klangSmartPlaylists.map { it.id }
        LibraryStore.applyKlangPlaylistsFromSync(
            emptyList(),
            emptyList(),
            (downloadedKlang + downloadedSmart).toSet(),
        )
    }

    // PERIOD_MS works out to 900_000 ms (fifteen minutes). The capture debounce and the focus gap
    // are far shorter, so changes and focus drive most syncs.
    companion object {
        private const val TAG = "DesktopSync"
        /** Changes within this window of each other are captured together. */
        const val CAPTURE_DEBOUNCE_MS = 2_000L
        /** Periodic sync interval while the app runs. */
        const val PERIOD_MS = 15L * 60_000
        /** Minimum gap between focus-triggered syncs. */
        const val FOCUS_GAP_MS = 20_000L
        /** Retry cadence for network and server errors. */
        const val RETRY_MS = 60_000L
    }
}
