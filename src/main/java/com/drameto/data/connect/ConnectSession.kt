/*
 * The Connect protocol engine for one linked device: it reads relay frames, opens them through the
 * epoch layer, keeps the list of devices reachable on the account, and drives and describes the
 * local ConnectPlayer. Control messages (hello, epoch, ack, place) travel pairwise under the
 * library-derived key; content (state, queue, commands, hand-overs) travels under the epoch key a
 * leader (the reachable device with the largest id) wraps to every member. Frames go out as the
 * bare sealed text, which the relay fans out to the account's other sockets; a place the relay kept
 * comes back as a Kept frame. Replays are dropped through SentMarks.
 */
package com.drameto.data.connect

import com.drameto.data.library.SongRef
import com.drameto.playback.QueueStore
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * This device's side of Klang Connect over one relay link.
 * @param onRotate called when a peer speaks a newer key generation than [crypto]'s.
 */
class ConnectSession(
    private val id: String,
    private val name: String,
    private val kind: DeviceKind,
    private val crypto: ConnectCrypto,
    private val relay: ConnectRelay,
    private val player: ConnectPlayer,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    private val app: String,
    private val marks: SentMarks,
    private val places: ConnectPlaces,
    private val onRotate: () -> Unit,
) {
    /** One other device as last heard; [conn] is its relay socket. */
    private data class Peer(
        val id: String,
        val conn: String,
        val name: String,
        val kind: DeviceKind,
        val x: String,
        val kem: String,
        val state: ConnectMessage.State? = null,
        /** Local clock when [state] arrived; the playhead is extrapolated from here. */
        val stateAt: Long = 0L,
        val upNext: UpNext? = null,
    )

    private val epochs = ConnectEpochs(id, crypto, clock)
    private val peers = MutableStateFlow(emptyMap<String, Peer>())
    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 8)
    private val _changed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private var lastSent = 0L
    private val jobs = mutableListOf<Job>()
    /** The device playback was moved to, or paused, from here: the bar keeps it while it is paused. */
    private val held = MutableStateFlow<String?>(null)

    val devices: Flow<List<ConnectDevice>> = combine(peers, player.snapshot) { others, mine ->
        listOf(ConnectDevice(id, name, kind, true, true, null, player.busy, mine.upNext)) +
            others.values.sortedBy { it.name }.map { it.device() }
    }

    val playingElsewhere: Flow<ConnectDevice?> = combine(peers, held) { others, h -> there(others, h)?.device() }

    val notices: Flow<String> = _notices.asSharedFlow()
    val changedElsewhere: Flow<Unit> = _changed.asSharedFlow()

    init {
        jobs += scope.launch { relay.events.collect { onEvent(it) } }
        jobs += scope.launch { player.snapshot.collect { if (it.playing) held.value = null; publishState() } }
        jobs += scope.launch { places.moments.collect { publishState() } }
    }

    /** A sync just finished here: tell the others to pull. */
    fun synced() { sendContent(ConnectMessage.Synced(id, newId(), sent())) }

    /** Move playback to [target]; this device's own id pulls it back from wherever it plays. */
    fun playOn(target: String) {
        if (target == id) {
            val there = there() ?: return
            sendContent(ConnectMessage.Pull(id, newId(), sent(), there.id))
            return
        }
        val place = player.place() ?: return notice("Nothing to play on that device yet")
        if (sendContent(ConnectMessage.Transfer(id, newId(), sent(), target, place, true))) { player.pause(); held.value = target }
    }

    /** Hands [place] to the device playing elsewhere and runs [here] once it went; false when none is. */
    fun playThere(place: QueueStore.Saved, here: () -> Unit): Boolean {
        val there = there() ?: return false
        if (!sendContent(ConnectMessage.Transfer(id, newId(), sent(), there.id, place, true))) return false
        here()
        return true
    }

    fun control(
        target: String, action: String, positionMs: Long?, value: Float?, index: Int?, toIndex: Int?,
        songId: String?, songs: List<SongRef>?,
    ) {
        if (action == "pause") held.value = target
        sendContent(ConnectMessage.Command(id, newId(), sent(), target, action, positionMs, value, null, index, toIndex, songId, songs))
    }

    /** Queues [songs] on the device playing elsewhere; false when none is or it didn't go. */
    fun queueThere(songs: List<SongRef>, next: Boolean): Boolean {
        val there = there() ?: return false
        return sendContent(
            ConnectMessage.Command(id, newId(), sent(), there.id, "queue", value = if (next) 1f else 0f, songs = songs),
        )
    }

    /** [device]'s playhead now, extrapolated from its last state while it plays. */
    fun remotePositionMs(device: ConnectDevice): Long {
        val p = peers.value[device.id]
        val s = p?.state ?: device.state ?: return 0L
        if (!s.playing || p == null) return s.positionMs
        val pos = s.positionMs + (clock() - p.stateAt)
        return s.durationMs?.let { pos.coerceAtMost(it) } ?: pos
    }

    @Synchronized fun close() {
        sendContent(ConnectMessage.Bye(id, newId(), sent()))
        jobs.forEach { it.cancel() }
        epochs.destroy()
    }

    // ── Inbound ──────────────────────────────────────────────────────────────

    // One event at a time, and never beside an outgoing seal: the epoch layer is not thread-safe.
    @Synchronized private fun onEvent(e: RelayEvent) {
        when (e) {
            is RelayEvent.You -> { sendHello(); rekeyIfLeader() }
            is RelayEvent.Left -> {
                val gone = peers.value.values.filter { it.conn == e.conn }
                if (gone.isNotEmpty()) {
                    peers.value = peers.value - gone.map { it.id }.toSet()
                    rekeyIfLeader()
                }
            }
            is RelayEvent.Kept -> (open(e.data) as? ConnectMessage.Place)?.let(::takePlace)
            is RelayEvent.Message -> open(e.data)?.let { handle(e.conn, it) }
            RelayEvent.Closed -> peers.value = emptyMap()
        }
    }

    /** Opens [data], dropping our own, replayed and undecryptable frames. */
    private fun open(data: String): ConnectMessage? {
        if (!data.startsWith("E") && ConnectCrypto.generationOf(data) > crypto.gen) {
            onRotate()
            return null
        }
        val m = epochs.openAny(data) ?: return null
        if (m.from == id) return null
        if (m.sent <= (marks.snapshot()[m.from] ?: Long.MIN_VALUE)) return null
        marks.record(m.from, m.sent)
        return m
    }

    private fun handle(conn: String, m: ConnectMessage) {
        when (m) {
            is ConnectMessage.Hello -> {
                val known = peers.value[m.from]
                peers.value = peers.value + (m.from to Peer(m.from, conn, m.name, m.kind, m.x, m.kem, known?.state, known?.stateAt ?: 0L, known?.upNext))
                if (known == null) sendHello()
                if (known == null || known.x != m.x) rekeyIfLeader()
            }
            is ConnectMessage.Epoch -> epochs.accept(m, ::newId)?.let { ack ->
                sendPairwise(ack.copy(sent = sent()))
                publishState()
            } ?: run { if (epochs.number == m.n) publishState() }
            is ConnectMessage.Ack -> {
                peers.value[m.from]?.let { peers.value = peers.value + (m.from to it.copy(x = m.x, kem = m.kem)) }
                if (m.missed == true) rekeyIfLeader()
            }
            is ConnectMessage.Place -> takePlace(m)
            is ConnectMessage.State -> peers.value[m.from]?.let {
                peers.value = peers.value + (m.from to it.copy(state = m, stateAt = clock()))
            }
            is ConnectMessage.Queue -> peers.value[m.from]?.let {
                peers.value = peers.value + (m.from to it.copy(upNext = UpNext(m.first, m.songs, m.tiers)))
            }
            is ConnectMessage.Synced -> _changed.tryEmit(Unit)
            is ConnectMessage.Pull -> if (m.to == id) {
                val place = player.place() ?: return
                if (sendContent(ConnectMessage.Transfer(id, newId(), sent(), m.from, place, true))) player.pause()
            }
            is ConnectMessage.Transfer -> if (m.to == id) {
                player.playPlace(m.place)?.let { refusal -> notice(refusal); publishState(refused = refusal) }
            }
            is ConnectMessage.Command -> if (m.to == id) command(m)
            is ConnectMessage.Bye -> peers.value = peers.value - m.from
        }
    }

    private fun takePlace(m: ConnectMessage.Place) {
        places.takePlace(m.place)
        m.play?.let(places::takePlay)
    }

    /** Runs a remote command on the local player, unless it is busy. */
    private fun command(c: ConnectMessage.Command) {
        player.busy?.let { return publishState(refused = it) }
        // An index command names the song it means, so a queue that moved meanwhile is left alone.
        fun stillAt(i: Int?) = i != null && (c.songId == null || player.snapshot.value.upNext.at(i)?.videoId == c.songId)
        when (c.action) {
            "play" -> player.play()
            "pause" -> player.pause()
            "next" -> player.next()
            "previous" -> player.previous()
            "seek" -> c.positionMs?.let(player::seekTo)
            "volume" -> c.value?.let { player.setVolume(it.coerceIn(0f, 1f)) }
            "shuffle" -> c.value?.let { player.setShuffle(it != 0f) }
            "repeat" -> c.value?.let { player.setRepeat(it.toInt()) }
            "episodeSpeed" -> if (c.songId != null && c.value != null) player.setEpisodeSpeed(c.songId, c.value)
            "episodeVideo" -> if (c.songId != null && c.value != null) player.setEpisodeVideo(c.songId, c.value != 0f)
            "jump" -> if (stillAt(c.index)) player.jumpTo(c.index!!)
            "remove" -> if (stillAt(c.index)) player.removeAt(c.index!!)
            "move" -> if (stillAt(c.index) && c.toIndex != null) player.move(c.index!!, c.toIndex)
            "queue" -> c.songs?.filter(player::canPlay)?.takeIf { it.isNotEmpty() }?.let { player.enqueue(it, c.value == 1f) }
        }
    }

    // ── Outbound ─────────────────────────────────────────────────────────────

    private fun sendHello() {
        val (x, kem) = epochs.announced
        sendPairwise(ConnectMessage.Hello(id, newId(), sent(), name, kind, app, x, kem, epochs.number))
    }

    /** The leader starts a fresh epoch wrapped to every reachable device's announced pair. */
    @Synchronized private fun rekeyIfLeader() {
        val members = peers.value.values
        if (members.any { it.id > id }) return
        val n = maxOf(epochs.highest, epochs.number ?: 0L) + 1
        // The epoch layer stamps its own clock; restamp so the peer's SentMarks doesn't take it for a replay.
        epochs.start(n, members.associate { it.id to (it.x to it.kem) }, ::newId).forEach { sendPairwise(it.copy(sent = sent())) }
        publishState()
    }

    private fun publishState(refused: String? = null) {
        val s = player.snapshot.value
        sendContent(
            ConnectMessage.State(
                id, newId(), sent(), s.playing, s.song, player.positionNow(), clock(), s.durationMs, s.volume,
                s.index, s.count, s.shuffle, s.repeat, epochs.number ?: 0L, refused, player.busy, s.quality, s.episode,
            ),
        )
        val up = s.upNext
        sendContent(ConnectMessage.Queue(id, newId(), sent(), up.first, up.songs.take(UpNext.MAX), up.tiers?.take(UpNext.MAX)))
    }

    @Synchronized private fun sendPairwise(m: ConnectMessage): Boolean = relay.send(crypto.seal(m))

    /** Content needs an epoch key; false until one is held. */
    @Synchronized private fun sendContent(m: ConnectMessage): Boolean = epochs.seal(m)?.let(relay::send) ?: false

    private fun notice(text: String) { _notices.tryEmit(text) }

    /** Strictly rising, so a receiver's SentMarks never drops two messages from one millisecond. */
    @Synchronized private fun sent(): Long = maxOf(clock(), lastSent + 1).also { lastSent = it }

    private fun newId() = UUID.randomUUID().toString()

    /** The device the bar controls: the latest one playing elsewhere, else the held one. */
    private fun there(others: Map<String, Peer> = peers.value, h: String? = held.value) =
        others.values.filter { it.state?.playing == true }.maxByOrNull { it.stateAt } ?: h?.let(others::get)

    private fun Peer.device() = ConnectDevice(
        id, name, kind, false, true, state, state?.busy, upNext,
        state?.let { OtherPlace(it.playing, it.song?.videoId) },
    )
}
