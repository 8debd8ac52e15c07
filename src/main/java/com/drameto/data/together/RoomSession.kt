/*
 * One Klang Together room from this device's side: pure protocol over a RoomTransport. Every
 * message is sealed (lobby ones under the code key, the rest under the room key), signed into a
 * relay event under a key made for this session, and published. The host holds the room key,
 * admits guests by wrapping it to their announced keys, re-keys every REKEY_MS, publishes its
 * playback (collectHost/watchSeeks) and drops members that went quiet. A guest asks in, unwraps
 * the key, follows the host's state (seeking past DRIFT_MS, nudging its speed within MAX_NUDGE
 * otherwise) and keeps its clock offset from echoed sign-of-life messages.
 */
package com.drameto.data.together

import com.drameto.data.library.SongRef
import com.drameto.data.model.Song
import kotlin.math.abs
import kotlin.math.sign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class RoomSession(
    val code: RoomCode,
    private val name: String,
    internal val hosting: Boolean,
    private val player: RoomPlayer,
    private val transport: RoomTransport,
    private val room: MutableStateFlow<Together.Room?>,
    private val notice: (String) -> Unit,
    private val scope: CoroutineScope,
    private var askToJoin: Boolean,
    private val talk: TalkSink,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val secret = Schnorr.newPrivateKey()

    /** This session's relay public key, hex. */
    internal val me: String = Schnorr.publicKey(secret).toHex()

    @Volatile internal var roomKey: RoomKey? = null
    @Volatile internal var previousKey: RoomKey? = null

    private val jobs = mutableListOf<Job>()

    // Host side: who is in, their keys for re-keys, who waits, and when each was last heard.
    private val hellos = HashMap<String, Msg.Hello>()
    private val waiting = HashMap<String, Msg.Hello>()
    private val seen = HashMap<String, Long>()
    private var open = true

    // Guest side: the keys a Hello or Keys announced, the host, its last state and the clock offset.
    private val guestKeys = mutableListOf(GuestKeys())
    private var host: String? = null
    private var hostSeenAt = 0L
    private var lastState: Msg.State? = null
    private var offset = 0L
    private var bestRtt = Long.MAX_VALUE
    private var localUntil = 0L
    private val talkCfg = HashMap<String, ByteArray>()

    /** Changes the room this session shows, unless it was cleared. */
    internal fun update(f: (Together.Room) -> Together.Room) {
        while (true) {
            val cur = room.value ?: return
            if (room.compareAndSet(cur, f(cur))) return
        }
    }

    fun start() {
        jobs += scope.launch { transport.connected.collect(RoomSessionConnectCollector(this@RoomSession)) }
        jobs += scope.launch { transport.events.collect(RoomSessionEventCollector(this@RoomSession)) }
        transport.start()
        if (hosting) {
            roomKey = RoomKey.random(code.tag)
            update { it.copy(following = true, members = listOf(Member(me, name, true))) }
            jobs += scope.launch { collectHost(player) }
            jobs += scope.launch { watchSeeks(player) }
            jobs += scope.launch { while (true) { delay(REKEY_MS); rekey() } }
            jobs += scope.launch { while (true) { delay(HERE_MS); dropQuiet() } }
        } else {
            jobs += scope.launch { knock() }
            jobs += scope.launch { while (true) { delay(SYNC_TICK_MS); follow() } }
            jobs += scope.launch { while (true) { delay(HERE_MS); if (roomKey != null) publish(Msg.Here(clock())) } }
        }
    }

    /** Leaves; with [bye] the others hear it (a host's bye ends the room). */
    fun stop(bye: Boolean) {
        if (bye) publish(Msg.Bye)
        jobs.forEach { it.cancel() }
        transport.close()
        update { it.copy(phase = Together.Phase.Ended, following = false) }
        player.setRate(1f)
        roomKey?.wipe(); previousKey?.wipe()
    }

    fun setAskToJoin(on: Boolean) { askToJoin = on }

    fun approve(id: String) {
        val h = waiting.remove(id) ?: return
        admit(id, h)
    }

    fun reject(id: String) {
        if (waiting.remove(id) == null) return
        publish(Msg.Reject(id), lobby = true)
        showMembers()
    }

    /** Removes a member and re-keys, so they can't read on. */
    fun remove(id: String) {
        if (!hosting || hellos.remove(id) == null) return
        seen.remove(id)
        publish(Msg.Reject(id))
        rekey()
        showMembers()
    }

    fun setOpen(open: Boolean) {
        this.open = open
        update { it.copy(open = open) }
    }

    fun say(text: String) {
        val t = text.trim().takeIf { it.isNotEmpty() } ?: return
        if (publish(Msg.Chat(name, t))) addLine(name, t)
    }

    /** A pick: the host plays or queues it; a guest sends it to the host. */
    fun suggest(song: Song, playNow: Boolean): Boolean {
        if (hosting) {
            if (playNow) player.playNow(song) else player.addToQueue(song)
            return true
        }
        return roomKey != null && publish(Msg.Pick(name, SongRef.of(song), playNow))
    }

    /** A guest's controls belong to the host: they are taken and go nowhere. */
    fun intercept(control: Together.Control): Boolean {
        if (hosting || room.value?.following != true) return false
        notice("Only the host controls playback in this room")
        return true
    }

    fun sendVoice(
        id: String, seq: Int, cfg: ByteArray?, frames: List<ByteArray>, durationMs: Long, last: Boolean,
        live: Boolean, all: List<ByteArray>, allCfg: ByteArray?,
    ) {
        // A clip goes out whole once it is finished; live talk goes out piece by piece.
        if (!live && !last) return
        val (c, f) = if (live) cfg to frames else allCfg to all
        val sent = publish(Msg.Voice(id, seq, name, c?.let(::b64e), f.map(::b64e), durationMs, last, live))
        if (sent && !live) update { it.copy(clips = it.clips + Together.VoiceClip(id, c, f, name, durationMs)) }
    }

    // ── Host ─────────────────────────────────────────────────────────────────

    internal fun hostHandle(pubkey: String, m: Msg) {
        if (m !is Msg.Hello) seen[pubkey] = clock()
        when (m) {
            is Msg.Hello -> when {
                pubkey in hellos -> admit(pubkey, m)
                !open -> publish(Msg.Reject(pubkey), lobby = true)
                askToJoin -> {
                    waiting[pubkey] = m
                    publish(Msg.Wait(pubkey), lobby = true)
                    showMembers()
                }
                else -> admit(pubkey, m)
            }
            is Msg.Keys -> hellos[pubkey]?.let { hellos[pubkey] = it.copy(x = m.x, kem = m.kem) }
            is Msg.Here -> if (pubkey in hellos) publish(Msg.Echo(pubkey, m.sentAt, clock()))
            is Msg.Chat -> if (pubkey in hellos) addLine(m.name, m.text)
            is Msg.Pick -> if (pubkey in hellos) {
                val song = m.song.toSong()
                if (m.playNow) player.playNow(song) else player.addToQueue(song)
                notice("${m.name} picked ${song.title}")
            }
            is Msg.Voice -> if (pubkey in hellos) heard(pubkey, m)
            Msg.Bye -> if (hellos.remove(pubkey) != null) { seen.remove(pubkey); showMembers() }
            else -> {}
        }
    }

    private fun admit(pubkey: String, hello: Msg.Hello) {
        val w = roomKey?.wrapFor(hello) ?: return
        hellos[pubkey] = hello
        seen[pubkey] = clock()
        publish(Msg.Admit(pubkey, w.x, w.ct, w.key), lobby = true)
        showMembers()
        scope.launch { sendState() }
    }

    /** A fresh room key, wrapped to every member under the key they hold now. */
    private fun rekey() {
        val old = roomKey ?: return
        val next = RoomKey.random(code.tag)
        val admits = hellos.mapNotNull { (id, h) -> next.wrapFor(h)?.let { Msg.Admit(id, it.x, it.ct, it.key) } }
        admits.forEach { publish(it) }
        previousKey?.wipe()
        previousKey = old
        roomKey = next
        scope.launch { delay(KEY_GRACE_MS); if (previousKey === old) { previousKey = null; old.wipe() } }
    }

    private fun dropQuiet() {
        val now = clock()
        val gone = hellos.keys.filter { now - (seen[it] ?: 0L) > MEMBER_TIMEOUT_MS }
        if (gone.isEmpty()) return
        gone.forEach { hellos.remove(it); seen.remove(it) }
        showMembers()
    }

    private fun showMembers() {
        val list = listOf(Member(me, name, true)) + hellos.map { (id, h) -> Member(id, h.name) }
        update { it.copy(members = list, waiting = waiting.map { (id, h) -> Member(id, h.name) }) }
        publish(Msg.Members(list))
    }

    /** Publishes the host's playback now. */
    internal suspend fun sendState() {
        val queue = player.queue.value
        publish(Msg.State(player.playWhenReady.value, player.currentPositionMs(), clock(), player.currentIndex.value, queue.map(SongRef::of)))
    }

    // ── Guest ────────────────────────────────────────────────────────────────

    /** Asks in until admitted or turned away; tells the user when no host answers. */
    private suspend fun knock() {
        val since = clock()
        while (roomKey == null) {
            publish(guestKeys.last().hello(name), lobby = true)
            delay(HOST_HINT_MS / 4)
            if (room.value?.phase == Together.Phase.Ended) return
            if (roomKey == null && clock() - since >= HOST_TIMEOUT_MS && room.value?.phase != Together.Phase.Waiting) {
                notice("No host found for this code yet. Check the code, or wait for the host to open the room.")
                return
            }
        }
    }

    internal fun guestHandle(pubkey: String, m: Msg) {
        if (pubkey == host) hostSeenAt = clock()
        when (m) {
            is Msg.Admit -> if (m.to == me && (host == null || host == pubkey)) {
                val key = guestKeys.asReversed().firstNotNullOfOrNull { RoomKey.unwrap(m, it, code.tag) } ?: return
                previousKey?.wipe()
                previousKey = roomKey
                roomKey = key
                if (host == null) {
                    host = pubkey
                    hostSeenAt = clock()
                    update { it.copy(phase = Together.Phase.Live, following = true) }
                    publish(Msg.Here(clock()))
                }
                // Fresh keys for the next re-key; the last two are kept until one of them is used.
                val fresh = GuestKeys()
                guestKeys += fresh
                while (guestKeys.size > 2) guestKeys.removeAt(0)
                publish(fresh.keys(guestKeys.size))
            }
            is Msg.Wait -> if (m.to == me) update { it.copy(phase = Together.Phase.Waiting) }
            is Msg.Reject -> if (m.to == me && (host == null || host == pubkey)) {
                notice("The host didn't let you in")
                stop(false)
            }
            is Msg.State -> if (pubkey == host) apply(m)
            is Msg.Echo -> if (m.to == me && pubkey == host) {
                val now = clock()
                val rtt = now - m.sentAt
                if (fasterRoundTrip(rtt, bestRtt)) {
                    bestRtt = minOf(bestRtt, rtt)
                    offset = clockOffset(m.sentAt, m.hostAt, now)
                }
            }
            is Msg.Members -> if (pubkey == host) update { it.copy(members = m.list) }
            is Msg.Chat -> addLine(m.name, m.text)
            is Msg.Voice -> heard(pubkey, m)
            Msg.Bye -> if (pubkey == host) {
                notice("The host ended the room")
                stop(false)
            }
            else -> {}
        }
    }

    /** Takes the host's queue and play state; the position is chased by [follow]. */
    private fun apply(s: Msg.State) {
        lastState = s
        val songs = s.queue.map { it.toSong() }
        val target = targetPosition(s, clock(), offset)
        if (songs.map { it.videoId } != player.queue.value.map { it.videoId }) {
            if (songs.isNotEmpty()) player.playAll(songs, s.index, false, "together", target)
            localUntil = clock() + SETTLE_MS
        } else if (s.index != player.currentIndex.value) {
            player.seekToItem(s.index, target)
            localUntil = clock() + SETTLE_MS
        }
        if (s.playing && !player.playWhenReady.value) player.play()
        if (!s.playing && player.playWhenReady.value) player.pause()
    }

    /** One tick of the guest's chase after the host's position. */
    private fun follow() {
        val s = lastState ?: return
        if (clock() - hostSeenAt > HOST_TIMEOUT_MS && room.value?.phase == Together.Phase.Live) {
            update { it.copy(phase = Together.Phase.FindingHost) }
        }
        if (!s.playing || clock() < localUntil || player.isBuffering.value) return player.setRate(1f)
        val error = targetPosition(s, clock(), offset) - player.currentPositionMs()
        player.setRate(nudge(error))
        if (abs(error) > DRIFT_MS) {
            player.seekTo(targetPosition(s, clock(), offset))
            localUntil = clock() + SETTLE_MS
        }
    }

    private fun heard(pubkey: String, v: Msg.Voice) {
        val cfg = v.cfg?.let(::b64d)
        val frames = v.frames.mapNotNull(::b64d)
        if (v.live) {
            if (cfg != null) talkCfg[v.id] = cfg
            val c = talkCfg[v.id] ?: return
            talk.talk(v.id, pubkey, c, frames, v.last)
            if (v.last) talkCfg.remove(v.id)
        } else {
            update { it.copy(clips = it.clips + Together.VoiceClip(v.id, cfg, frames, v.name, v.durationMs)) }
        }
    }

    private fun addLine(from: String, text: String) =
        update { it.copy(chat = (it.chat + Together.Line(from, text, clock())).takeLast(MAX_CHAT)) }

    /** Seals [m] (lobby ones under the code key), signs it into an event and publishes it. */
    private fun publish(m: Msg, lobby: Boolean = false): Boolean {
        val plain = Msg.encode(m)
        val sealed = (if (lobby) code.seal(plain) else roomKey?.seal(plain)) ?: return false
        return transport.publish(NostrEvent.sign(secret, code.tag, sealed))
    }

    internal companion object {
        /**
         * The guest's playback speed for a position [errorMs] behind (positive) or ahead of the host:
         * 1 within IN_STEP_MS, growing to ±MAX_NUDGE at NUDGE_FULL_MS of error.
         */
        fun nudge(errorMs: Long): Float {
            if (abs(errorMs) < IN_STEP_MS) return 1f
            return 1f + sign(errorMs.toFloat()) * MAX_NUDGE * minOf(1f, abs(errorMs) / NUDGE_FULL_MS)
        }
    }
}
