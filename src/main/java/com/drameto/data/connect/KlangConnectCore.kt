/*
 * Keeps one encrypted Connect link alive while something wants this device reachable, Connect is
 * switched on and an account is signed in, and exposes its state as flows. The init watcher turns
 * those three inputs into one wanted flag: connect() builds a crypto, a link and a session and
 * stores them together in live, and disconnect() tears them down. Every public flow switches onto
 * whatever live holds, falling back to Off, empty or null when unlinked. Device lists merge the
 * session's reachable devices with the account's recently seen ones, minus ids removed and plus
 * names changed this launch.
 */
package com.drameto.data.connect

import com.drameto.data.library.SongRef
import com.drameto.data.sync.ConnectTicket
import com.drameto.data.sync.Device
import com.drameto.playback.QueueStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * One Klang Connect for every app. Owns the link and this device's
 * encrypted [ConnectSession]; the UI just observes [devices], [status] and the
 * takeover flows.
 * @param scope the coroutine scope the link and the online-watcher run on.
 * @param account the sign-in provider; read on every [connect]/[rotated].
 * @param signedIn whether a session exists at all.
 * @param kind what this device shows as in the pairing surface.
 * @param url the endpoint; blank disables Connect.
 * @param setting whether the user turned Connect on.
 * @param graceMs how long to wait before dropping the link once it is no longer wanted.
 * @param link the endpoint-to-relay seam.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class KlangConnectCore(
    private val scope: CoroutineScope,
    private val account: () -> ConnectAccount?,
    signedIn: Flow<Boolean>,
    private val player: ConnectPlayer,
    private val kind: DeviceKind,
    val url: String,
    setting: Flow<Boolean>,
    private val graceMs: Long,
    private val link: (String, suspend () -> ConnectTicket) -> ConnectLinkHandle,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val app: String = "",
    private val marks: SentMarks = SentMarks.InMemory(),
    private val places: ConnectPlaces = ConnectPlaces.None,
) {
    // A set, so adding one reason twice keeps one entry and a single removal drops it; the link is
    // wanted only while the set is non-empty.
    private val reasons = MutableStateFlow(emptySet<String>())
    // Null exactly when unlinked; connect() bails out when it is set, so at most one session
    // exists at a time.
    private val live = MutableStateFlow<Live?>(null)

    // Survives disconnect, since connect() overwrites it only after a successful listing; only
    // signedOut() empties it.
    private val known = MutableStateFlow(emptyList<Device>())

    /** User-removed-this-launch ids: hidden instantly, but not persisted. */
    private val removed = MutableStateFlow(emptySet<String>())

    /** Names changed from this device, overriding the server's echo until it agrees. */
    private val renamed = MutableStateFlow(emptyMap<String, String>())

    // flatMapLatest drops the old link's status as soon as live changes, so a stopped link can't
    // report into the new one.
    val status: StateFlow<LinkStatus> = live
        .flatMapLatest { it?.link?.status ?: flowOf(LinkStatus.Off) }
        .stateIn(scope, SharingStarted.Eagerly, LinkStatus.Off)

    // Removed ids are filtered out of both sources before merging, so a removed device stays
    // hidden even if the server still lists it.
    val devices: StateFlow<List<ConnectDevice>> = combine(
        live.flatMapLatest { it?.session?.devices ?: flowOf(emptyList()) },
        known,
        removed,
        renamed,
    ) { reachable, accountDevices, gone, names ->
        merged(reachable.filter { it.id !in gone }, accountDevices.filter { it.id !in gone }, names)
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    val playingElsewhere: StateFlow<ConnectDevice?> = combine(
        live.flatMapLatest { it?.session?.playingElsewhere ?: flowOf(null) },
        removed,
    ) { device, gone -> device?.takeIf { it.id !in gone } }
        .stateIn(scope, SharingStarted.Eagerly, null)

    // With no live session this is emptyFlow, so collectors just wait until a session exists.
    val notices: Flow<String> = live.flatMapLatest { it?.session?.notices ?: emptyFlow() }

    val changedElsewhere: Flow<Unit> = live.flatMapLatest { it?.session?.changedElsewhere ?: emptyFlow() }

    /** Fires when a device leaves the list or a place that isn't playing changes. */
    val settledElsewhere: Flow<Unit> = devices
        .map { list -> list.mapNotNull { d -> d.place?.let { d.id to it } }.toMap() }
        .distinctUntilChanged()
        .runningFold(emptyMap<String, OtherPlace>() to emptyMap<String, OtherPlace>()) { (_, last), now -> last to now }
        .filter { (before, now) -> settled(before, now) }
        .map { }

    /** Whether Connect is configured at all (a non-blank endpoint). */
    val enabled: Boolean get() = url.isNotBlank()

    init {
        // With a blank url nothing ever calls connect(), so every flow stays at its unlinked
        // default.
        if (enabled) {
            scope.launch {
                // collectLatest cancels a pending grace delay when the flag turns true again, so a
                // gap shorter than graceMs leaves the link up and connect() returns early on the
                // existing live.
                combine(reasons, setting, signedIn) { why, on, signed -> why.isNotEmpty() && on && signed }
                    .distinctUntilChanged()
                    .collectLatest { want ->
                        if (want) {
                            connect()
                        } else {
                            delay(graceMs)
                            disconnect()
                        }
                    }
            }
        }
    }

    /** Tells the live session that a sync just finished. */
    fun synced() {
        live.value?.session?.synced()
    }

    /** Adds or drops a reason for this device to be reachable. */
    fun reachable(reason: String, on: Boolean) {
        reasons.value = if (on) reasons.value + reason else reasons.value - reason
    }

    /** Move playback to that device. */
    fun playOn(id: String) {
        live.value?.session?.playOn(id)
    }

    /** Hands the saved place to the live session; false when not linked. */
    fun playThere(place: QueueStore.Saved, here: () -> Unit): Boolean = live.value?.session?.playThere(place, here) ?: false

    /** Drive transport on a specific device. */
    fun control(id: String, action: String, positionMs: Long? = null, value: Float? = null, index: Int? = null, toIndex: Int? = null, songId: String? = null, songs: List<SongRef>? = null) {
        live.value?.session?.control(id, action, positionMs, value, index, toIndex, songId, songs)
    }

    /** Sends songs to the live session's queue; false when not linked. */
    fun queueThere(songs: List<SongRef>, next: Boolean): Boolean = live.value?.session?.queueThere(songs, next) ?: false

    /** That device's reported playhead; 0 when we aren't linked. */
    fun remotePositionMs(device: ConnectDevice): Long = live.value?.session?.remotePositionMs(device) ?: 0L

    /** Ask the link to dial immediately instead of waiting. */
    fun tryNow() {
        live.value?.link?.tryNow()
    }

    /** Leave the account: drop the link and forget the account's devices. */
    fun signedOut() {
        disconnect()
        known.value = emptyList()
    }

    private suspend fun connect() {
        // Any missing account piece returns silently, and the watcher won't call again until its
        // wanted flag changes.
        if (live.value != null) return
        val acct = account() ?: return
        val id = acct.deviceId() ?: return
        val key = acct.libraryKey() ?: return
        val crypto = ConnectCrypto(key, acct.keyGen())
        // The session works from the crypto; wipe the raw key bytes.
        key.fill(0)

        // A failed listing keeps the previous known list, and the name then falls back to the kind
        // label.
        val listed = runCatching { acct.devices() }
            .onFailure { if (it is CancellationException) { crypto.destroy(); throw it } }
            .getOrNull()
        if (listed != null) known.value = listed
        val name = listed?.firstOrNull { it.id == id }?.name
            ?: when (kind) { DeviceKind.PHONE -> "Phone"; DeviceKind.PC -> "PC"; DeviceKind.TV -> "TV" }

        // The ticket lambda is handed to the link rather than called here, so a fresh ticket is
        // fetched whenever the link asks.
        val handle = link(url) { acct.ticket() }
        val session = ConnectSession(
            id, name, kind, crypto, handle, player,
            scope, clock, app, marks, places,
        ) { scope.launch { rotated(crypto) } }

        // live is set before start() so the public flows already follow this link's status from
        // its first change.
        live.value = Live(session, handle, crypto)
        handle.start()
    }

    suspend fun rename(id: String, name: String): Result<Unit> = accountCall { acct ->
        acct.renameDevice(id, name)
        // The override is recorded only after renameDevice returns without throwing, so a failed
        // rename never shows locally.
        renamed.value = renamed.value + (id to name)
    }

    suspend fun remove(id: String, password: CharArray): Result<Unit> = accountCall { acct ->
        acct.removeDevice(id, password)
        removed.value = removed.value + id
    }

    // Cancellation is rethrown so callers' coroutines still cancel; any other exception, or no
    // account, becomes a failed Result.
    private suspend fun accountCall(block: suspend (ConnectAccount) -> Unit): Result<Unit> {
        val acct = account() ?: return Result.failure(IllegalStateException("Sign in to your Klang account first"))
        return try {
            block(acct)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Reconnects with the current key when the account moved past [with]. */
    private suspend fun rotated(with: ConnectCrypto) {
        val acct = account() ?: return
        // catchUp() runs only when the generation isn't already ahead, and a throw there counts as
        // not moved.
        val moved = acct.keyGen() > with.gen || runCatching { acct.catchUp() }.getOrDefault(false)
        // The identity check ignores callbacks from a crypto that is no longer live, such as one
        // from a session already replaced.
        if (moved && live.value?.crypto === with) {
            disconnect()
            connect()
        }
    }

    private fun disconnect() {
        val l = live.value ?: return
        // live is cleared first so the flows switch to their unlinked values and a following
        // connect() isn't blocked.
        live.value = null
        l.session.close()
        l.link.stop()
        l.crypto.destroy()
    }

    /** Reachable devices first, then recently seen account devices that aren't reachable. */
    private fun merged(reachable: List<ConnectDevice>, accountDevices: List<Device>, renamedHere: Map<String, String>): List<ConnectDevice> {
        val ids = reachable.mapTo(HashSet()) { it.id }
        // A local name is applied only to other devices and only while it differs from the
        // server's; once they agree the entry does nothing.
        val shown = reachable.map { d ->
            renamedHere[d.id]?.takeIf { !d.isThis && it != d.name }?.let { d.copy(name = it) } ?: d
        }
        // A device last synced 31 days ago is dropped and one at 29 days kept; a device that never
        // synced is judged by createdAt.
        val since = clock() - GREYED_DAYS_MS
        val greyed = accountDevices
            .filter { !it.current && it.id !in ids && (it.lastSyncAt ?: it.createdAt) >= since }
            .sortedBy { it.name }
            .map { d ->
                val kind = DeviceKind.entries.firstOrNull { it.name.lowercase() == d.kind } ?: DeviceKind.PC
                // The kind string matches a lowercased enum name, so "tv" gives TV and anything
                // unknown shows as PC.
                ConnectDevice(d.id, renamedHere[d.id] ?: d.name, kind, false, false, null)
            }
        return shown + greyed
    }

    // GREYED_DAYS_MS is 30 × 86,400,000 = 2,592,000,000 ms. settledElsewhere pairs each distinct
    // place map with the previous one, starting from empty, so its first map fires if any listed
    // place isn't playing. For example, going from {a: playing, b: paused} to {b: paused} fires
    // because a left, while a change only to a's playing place would not.
    companion object {
        /** Account devices not seen for this long are left off the list. */
        const val GREYED_DAYS_MS = 30L * 24 * 60 * 60 * 1000

        /** True when a device left, or a place that isn't playing changed since [before]. */
        internal fun settled(before: Map<String, OtherPlace>, now: Map<String, OtherPlace>): Boolean =
            before.keys.any { it !in now } || now.any { (id, place) -> !place.playing && before[id] != place }
    }

    // Keeping the three together lets disconnect() release all of them at once and lets rotated()
    // compare crypto by identity.
    internal class Live(val session: ConnectSession, val link: ConnectLinkHandle, val crypto: ConnectCrypto)
}
