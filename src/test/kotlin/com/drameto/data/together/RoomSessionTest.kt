/*
 * Drives RoomSession as host and guest, first over an in-memory Relay whose ends forward each
 * published event to every other end, then over a local websocket relay through RelayPool.
 * FakePlayer records what a session asks of a player: queues played, picks, seeks and rates. Its
 * position and play state stay as the test set them. Tests wait on each side's Room state flow for
 * phases, members, chat and waiting guests. They also check what the relay saw, how RelayPool
 * filters frames, and the rate nudge.
 */
package com.drameto.data.together

import com.drameto.data.library.SongRef
import com.drameto.data.model.Song
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.OkHttpClient
import stubs.relay.LocalRelay

/** A host and a guest meet over an in-memory relay that forwards every event to the others. */
class RoomSessionTest {
    /**
     * Each publish is recorded and emitted to every other end with tryEmit; with no replay, an
     * event sent before an end's collector subscribes is not seen by that end.
     */
    private class Relay {
        val ends = mutableListOf<End>()
        val published = mutableListOf<NostrEvent>()
        inner class End : RoomTransport {
            override val connected = MutableStateFlow(0)
            override val events = MutableSharedFlow<NostrEvent>(extraBufferCapacity = 256)
            override fun start() { connected.value = 1 }
            override fun publish(event: NostrEvent): Boolean {
                // Publishes can come from several Dispatchers.Default threads, so the shared list
                // is locked.
                synchronized(published) { published += event }
                ends.filter { it !== this }.forEach { it.events.tryEmit(event) }
                return true
            }
            override fun close() { connected.value = 0 }
        }
        fun end() = End().also { ends += it }
    }

    /**
     * The state flows start from the constructor arguments; afterwards only playAll, play and
     * pause change them.
     */
    internal class FakePlayer(songs: List<Song> = emptyList(), index: Int = 0, playing: Boolean = false, private val pos: Long = 0) : RoomPlayer {
        val played = mutableListOf<Triple<List<String>, Int, Long>>()
        /** Picks taken: the song and whether it plays now. */
        val picked = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Boolean>>()
        /** Positions sought to and speeds set, in order. */
        val sought = java.util.concurrent.CopyOnWriteArrayList<Long>()
        val rates = java.util.concurrent.CopyOnWriteArrayList<Float>()
        override val connected = MutableStateFlow(true)
        override val queue = MutableStateFlow(songs)
        override val currentIndex = MutableStateFlow(index)
        override val currentSong: StateFlow<Song?> = MutableStateFlow(songs.getOrNull(index))
        override val upNext = MutableStateFlow(emptyList<Int>())
        override val playWhenReady = MutableStateFlow(playing)
        override val isBuffering = MutableStateFlow(false)
        override val seeks = MutableSharedFlow<Unit>()
        /**
         * The position never moves, so every read of this player gives the same offset.
         */
        override fun currentPositionMs() = pos
        override fun play() { playWhenReady.value = true }
        override fun pause() { playWhenReady.value = false }
        override fun seekTo(positionMs: Long) { sought += positionMs }
        override fun seekToItem(index: Int, positionMs: Long) {}
        override fun playAll(songs: List<Song>, startIndex: Int, shuffle: Boolean, source: String, startPositionMs: Long) {
            // Records the ids, start index and start position of each call.
            synchronized(played) { played += Triple(songs.map { it.videoId }, startIndex, startPositionMs) }
            queue.value = songs
            currentIndex.value = startIndex
        }
        override fun replaceUpcoming(songs: List<Song>) {}
        override fun addToQueue(song: Song) { picked += song.videoId to false }
        override fun playNow(song: Song) { picked += song.videoId to true }
        override fun skipNext() {}
        override fun skipPrevious() {}
        override fun setRate(rate: Float) { rates += rate }
    }

    private val songs = listOf(SongRef("aaa", "First", "X").toSong(), SongRef("bbb", "Second", "Y").toSong())

    /**
     * Each session gets its own relay end and a Room state flow seeded with the code, role and
     * name. The flow is returned so the test can watch it, and talk callbacks are ignored.
     */
    private fun session(code: RoomCode, name: String, hosting: Boolean, player: RoomPlayer, relay: Relay, scope: CoroutineScope, ask: Boolean = false, notice: (String) -> Unit = {}) =
        MutableStateFlow<Together.Room?>(Together.Room(code, hosting, name)).let { room ->
            RoomSession(code, name, hosting, player, relay.end(), room, notice, scope, ask, TalkSink { _, _, _, _, _ -> }) to room
        }

    @Test
    fun `a guest with the code is let in, follows the host's queue and chats, all sealed`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val relay = Relay()
        val code = RoomCode.generate()
        // The host plays the second song at 30 s; the guest joins with the code parsed back from
        // its pretty form.
        val (host, hostRoom) = session(code, "Ann", true, FakePlayer(songs, 1, true, 30_000), relay, scope)
        val guestPlayer = FakePlayer()
        val (guest, guestRoom) = session(RoomCode.parse(code.pretty)!!, "Bo", false, guestPlayer, relay, scope)
        host.start(); guest.start()

        // Wait until the guest is Live and following before reading what its player was told.
        withTimeout(20_000) { guestRoom.first { it?.phase == Together.Phase.Live && it.following } }
        withTimeout(20_000) { while (guestPlayer.played.isEmpty()) kotlinx.coroutines.delay(20) }
        val (ids, index, at) = guestPlayer.played.first()
        assertEquals(listOf("aaa", "bbb"), ids)
        assertEquals(1, index)
        // The start position may run up to ten seconds past the host's fixed 30 s.
        assertTrue(at in 30_000..40_000)
        assertTrue(guestPlayer.playWhenReady.value)

        guest.say("hi there")
        withTimeout(20_000) { hostRoom.first { r -> r?.chat?.any { it.from == "Bo" && it.text == "hi there" } == true } }
        assertEquals(listOf("Ann", "Bo"), hostRoom.value!!.members.map { it.name })
        // The relay only ever sees the tag and sealed text.
        assertTrue(relay.published.all { e -> e.verify() && e.tags == listOf(listOf("t", code.tag)) && "hi there" !in e.content && "Second" !in e.content })
        host.stop(true); guest.stop(false); scope.cancel()
    }

    @Test
    fun `with ask to join a guest waits until let in, a declined guest's room ends, and a closed room turns the next away`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val relay = Relay()
        val code = RoomCode.generate()
        val (host, hostRoom) = session(code, "Ann", true, FakePlayer(songs), relay, scope, ask = true)
        host.start()
        // Starts a guest on the same code and waits for its room to reach the given phase,
        // returning session and room.
        suspend fun knock(name: String, phase: Together.Phase, notice: (String) -> Unit = {}) =
            session(code, name, false, FakePlayer(), relay, scope, notice = notice).let { (guest, room) ->
                guest.start()
                withTimeout(20_000) { room.first { it?.phase == phase } }
                guest to room
            }

        val (_, boRoom) = knock("Bo", Together.Phase.Waiting)
        // With ask set, Bo stays Waiting until the host approves the one waiting entry by its id.
        host.approve(withTimeout(20_000) { hostRoom.first { it?.waiting?.isNotEmpty() == true } }!!.waiting.single().id)
        withTimeout(20_000) { boRoom.first { it?.phase == Together.Phase.Live } }

        val (cy, cyRoom) = knock("Cy", Together.Phase.Waiting)
        val waiting = withTimeout(20_000) { hostRoom.first { it?.waiting?.isNotEmpty() == true } }!!.waiting.single()
        assertEquals("Cy", waiting.name)
        host.reject(waiting.id)
        withTimeout(20_000) { cyRoom.first { it?.phase == Together.Phase.Ended } }
        // A rejected guest never gets the room key.
        assertNull(cy.roomKey)

        host.setOpen(false)
        val heard = java.util.concurrent.CopyOnWriteArrayList<String>()
        // With the room closed, Di ends straight away without a key, and its notice callback
        // collects what it hears.
        assertNull(knock("Di", Together.Phase.Ended) { heard += it }.first.roomKey)
        // The refusal ends the join: no knock after it, so nothing more is said.
        kotlinx.coroutines.delay(HOST_HINT_MS / 4 + 1_000)
        assertEquals(listOf("The host didn't let you in"), heard)
        // Neither Cy nor Di appears among the members.
        assertEquals(listOf("Ann", "Bo"), hostRoom.value!!.members.map { it.name })
        host.stop(true); scope.cancel()
    }

    @Test
    fun `a host's stop reaches the guest over the relay stand-in, ends its room and leaves its player its own`() = runBlocking {
        LocalRelay().use { relay ->
            // One thread, as the app's Swing scope: a follow tick can't run beside the end.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
            val code = RoomCode.generate()
            // The relay subscription keeps only events tagged with the room's code tag.
            val filter = buildJsonObject { put("#t", JsonArray(listOf(JsonPrimitive(code.tag)))) }
            // A new pool per session, so host and guest hold separate connections to the one local
            // relay.
            fun pool() = RelayPool(listOf("ws://127.0.0.1:${relay.port}/"), filter, OkHttpClient())
            val heard = java.util.concurrent.CopyOnWriteArrayList<String>()
            val guestRoom = MutableStateFlow<Together.Room?>(Together.Room(code, false, "Bo"))
            // Both positions are fixed, at 60 s and 0, so the gap seen by the guest does not
            // shrink on its own.
            val host = RoomSession(code, "Ann", true, FakePlayer(songs, 0, true, 60_000), pool(), MutableStateFlow(Together.Room(code, true, "Ann")), {}, scope, false, TalkSink { _, _, _, _, _ -> })
            val guestPlayer = FakePlayer()
            val guest = RoomSession(code, "Bo", false, guestPlayer, pool(), guestRoom, { heard += it }, scope, false, TalkSink { _, _, _, _, _ -> })
            host.start(); guest.start()
            // A minute behind the host, the guest seeks and speeds up while the room lasts.
            withTimeout(20_000) { while (guestPlayer.sought.isEmpty()) kotlinx.coroutines.delay(20) }
            assertTrue(guestPlayer.rates.any { it > 1f })
            host.stop(true)
            withTimeout(20_000) { guestRoom.first { it?.phase == Together.Phase.Ended } }
            // Exactly one notice: the end is announced once.
            assertEquals(listOf("The host ended the room"), heard)
            // Once it has ended the guest's player is its own again: at 1×, sought by no one.
            guestPlayer.sought.clear()
            // Long enough for settling plus four follow ticks; any follow still running would seek
            // again within it.
            kotlinx.coroutines.delay(SETTLE_MS + 4 * SYNC_TICK_MS)
            assertEquals(emptyList(), guestPlayer.sought)
            // The last rate set is 1×, so the end undoes any speed-up applied while following.
            assertEquals(1f, guestPlayer.rates.last())
            guest.stop(false); scope.cancel()
        }
    }

    @Test
    fun `the relay pool passes signed events once and drops tampered or foreign ones`() {
        // With no relay urls, frames are fed straight into receive as if they came from a socket.
        val pool = RelayPool(emptyList(), JsonObject(emptyMap()), OkHttpClient())
        val got = mutableListOf<NostrEvent>()
        // An Unconfined launch runs the collector at once, so it subscribes before the first
        // receive.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { pool.events.collect { got += it } }
        fun frame(e: NostrEvent, s: String = pool.sub) = JsonArray(listOf(JsonPrimitive("EVENT"), JsonPrimitive(s), e.toJson())).toString()
        val e = NostrEvent.sign(Schnorr.newPrivateKey(), "00ff", "sealed")
        // The same event twice, then with altered content, then with altered createdAt, then on
        // another subscription id, then non-JSON: only the first copy may come out.
        pool.receive(frame(e))
        pool.receive(frame(e))
        pool.receive(frame(e.copy(content = "sealed!")))
        pool.receive(frame(e.copy(createdAt = e.createdAt + 1)))
        pool.receive(frame(NostrEvent.sign(Schnorr.newPrivateKey(), "00ff", "other"), "someone-else"))
        pool.receive("not json")
        assertEquals(listOf(e), got)
        // Replaces the first two hex digits of the signature with a value sure to differ from
        // them, which must fail verify.
        assertFalse(e.copy(sig = e.sig.replaceRange(0, 2, if (e.sig.startsWith("00")) "01" else "00")).verify())
        collector.cancel()
        pool.close()
    }

    @Test
    fun `a guest's speed chases the host within five percent`() {
        // A small drift keeps 1×. The outputs at 300 and -120 sit on the five percent bounds, with
        // a positive argument speeding up and a negative one slowing down.
        assertEquals(1f, RoomSession.nudge(20))
        assertEquals(1.05f, RoomSession.nudge(300), 1e-6f)
        assertEquals(0.95f, RoomSession.nudge(-120), 1e-6f)
    }
}
