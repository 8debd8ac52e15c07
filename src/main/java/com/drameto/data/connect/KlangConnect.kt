/*
 * Holds at most one KlangConnectCore and forwards every call to it, so the rest of the app can use
 * the link before it is set up or when it never is. Until init runs, reads return fixed fallbacks:
 * Off status, no devices, nobody playing elsewhere and empty flows. Actions do nothing or return
 * false or 0, and rename and remove return a failed Result. init builds the core once, with its
 * own coroutine scope and a file for sent marks.
 */
package com.drameto.data.connect

import com.drameto.data.Http
import com.drameto.data.sync.KlangAccount
import com.drameto.playback.QueueStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Entry point to the account's live link. Inert until [init] is called.
 */
object KlangConnect {
    /**
     * Volatile so that a core set by init on one thread is seen by readers on other threads; null
     * means not yet initialised.
     */
    @Volatile private var core: KlangConnectCore? = null

    /** Wire it. Calls after the first do nothing. */
    fun init(
        account: () -> KlangAccount?,
        signedIn: Flow<Boolean>,
        player: ConnectPlayer,
        kind: DeviceKind,
        setting: Flow<Boolean>,
        graceMs: Long,
        dir: File,
        /** The relay's address; the system property klang.connect.url points it elsewhere. */
        url: String = System.getProperty("klang.connect.url") ?: "wss://relay.example/v1/connect",
        app: String = "1.6.28",
    ) {
        // A second init returns here and keeps the first core and scope, so its arguments are
        // ignored.
        if (core != null) return
        // SupervisorJob keeps one failing child coroutine from cancelling the rest; the same scope
        // is also passed to every ConnectLink the core opens.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Sent marks persist to connect-marks.json inside dir.
        core = KlangConnectCore(
            scope = scope,
            account = { account()?.asConnectAccount() },
            signedIn = signedIn,
            player = player,
            kind = kind,
            url = url,
            setting = setting,
            graceMs = graceMs,
            link = { u, ticket -> ConnectLink(u, ticket, Http.client, scope) },
            app = app,
            marks = SentMarks.InFile(File(dir, "connect-marks.json")),
            places = ConnectPlaces.App,
        )
    }

    val enabled: Boolean get() = core?.enabled ?: false
    /**
     * A caller that read a fallback before init keeps the fallback instance and must read the
     * property again to reach the core's flow.
     */
    val status: StateFlow<LinkStatus> get() = core?.status ?: _off
    val devices: StateFlow<List<ConnectDevice>> get() = core?.devices ?: _none
    val playingElsewhere: StateFlow<ConnectDevice?> get() = core?.playingElsewhere ?: _noOne
    val notices: Flow<String> get() = core?.notices ?: emptyFlow()
    val settledElsewhere: Flow<Unit> get() = core?.settledElsewhere ?: emptyFlow()
    val changedElsewhere: Flow<Unit> get() = core?.changedElsewhere ?: emptyFlow()
    fun synced() { core?.synced() }

    fun reachable(reason: String, on: Boolean) { core?.reachable(reason, on) }

    fun tryNow() { core?.tryNow() }
    fun playOn(id: String) { core?.playOn(id) }
    fun playThere(place: QueueStore.Saved, here: () -> Unit): Boolean =
        core?.playThere(place, here) ?: false
    fun control(
        id: String, action: String, positionMs: Long? = null,
        value: Float? = null, index: Int? = null, toIndex: Int? = null,
        songId: String? = null, songs: List<com.drameto.data.library.SongRef>? = null,
    ) {
        core?.control(id, action, positionMs, value, index, toIndex, songId, songs)
    }
    fun queueThere(songs: List<com.drameto.data.library.SongRef>, next: Boolean): Boolean =
        core?.queueThere(songs, next) ?: false
    fun remotePositionMs(device: ConnectDevice): Long = core?.remotePositionMs(device) ?: 0L
    fun signedOut() { core?.signedOut() }

    /** Rename one of your devices. Fails while not initialised. */
    suspend fun rename(id: String, name: String): Result<Unit> =
        core?.rename(id, name)
            ?: Result.failure(IllegalStateException("Sign in to your Klang account first"))

    /** Remove one of your devices. Fails while not initialised. */
    suspend fun remove(id: String, password: CharArray): Result<Unit> =
        core?.remove(id, password)
            ?: Result.failure(IllegalStateException("Sign in to your Klang account first"))

    /**
     * Nothing shown writes to these fallbacks, so they keep their initial values.
     */
    private val _none = MutableStateFlow<List<ConnectDevice>>(emptyList())
    private val _noOne = MutableStateFlow<ConnectDevice?>(null)
    private val _off = MutableStateFlow<LinkStatus>(LinkStatus.Off)
}
