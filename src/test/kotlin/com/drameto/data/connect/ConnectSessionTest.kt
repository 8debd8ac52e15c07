/*
 * Runs two ConnectSession instances, a PC and a phone, built on the same key over an in-memory Hub
 * that passes each sent frame to every other socket. Each session has a FakePlayer that records
 * the commands reaching it. The tests check that the phone learns what the PC plays, that its
 * controls reach the PC's player with no readable text in the frames, that playback moves to the
 * phone and back, and that a resent frame or a command for a busy player is not carried out. Each
 * test waits on playingElsewhere or polls the call lists under timeouts, then closes both sessions
 * and cancels its scope.
 */
package com.drameto.data.connect

import com.drameto.data.library.SongRef
import com.drameto.playback.QueueStore
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Two devices of one account meet over an in-memory relay that fans frames out like the real one. */
class ConnectSessionTest {
    /**
     * Every send is logged in frames under the sender's conn and emitted as a Message to each
     * other socket. The replay buffer of 64 lets a collector that subscribes late still receive
     * earlier events.
     */
    private class Hub {
        val sockets = mutableListOf<Socket>()
        val frames = mutableListOf<Pair<String, String>>()
        inner class Socket(val conn: String) : ConnectRelay {
            override val events = MutableSharedFlow<RelayEvent>(replay = 64, extraBufferCapacity = 64)
            override fun send(text: String): Boolean {
                // Sessions send from Dispatchers.Default while the tests read frames, so both
                // sides use this same lock.
                synchronized(frames) { frames += conn to text }
                sockets.filter { it !== this }.forEach { it.events.tryEmit(RelayEvent.Message(conn, 0, text)) }
                return true
            }
        }
        fun open(conn: String) = Socket(conn).also { sockets += it }
    }

    /**
     * Each command is logged as a string in calls, and play and pause also flip snapshot.playing,
     * so the session sees the state change.
     */
    private class FakePlayer : ConnectPlayer {
        val calls = mutableListOf<String>()
        override var busy: String? = null
        override val snapshot = MutableStateFlow(PlayerSnapshot(true, SongRef("v1", "Song", "Artist"), 1_000, 200_000, 0.5f, 0, 3, false, 0))
        /**
         * Always reports the current song at index 0 and 1000 ms.
         */
        override fun place(): QueueStore.Saved? = QueueStore.Saved(listOf(snapshot.value.song!!), 0, 1_000)
        override fun canPlay(ref: SongRef) = true
        /**
         * Returns null and then calls play, so a move made through playPlace also leaves playing
         * true.
         */
        override fun playPlace(place: QueueStore.Saved): String? = null.also { play() }
        override fun play() { calls += "play"; snapshot.value = snapshot.value.copy(playing = true) }
        override fun pause() { calls += "pause"; snapshot.value = snapshot.value.copy(playing = false) }
        override fun enqueue(songs: List<SongRef>, next: Boolean) { calls += "queue" }
        override fun next() { calls += "next" }
        override fun previous() { calls += "previous" }
        override fun seekTo(ms: Long) { calls += "seek $ms" }
        override fun setVolume(v: Float) { calls += "volume $v" }
    }

    /**
     * Both sessions get a ConnectCrypto over this same key.
     */
    private val key = ByteArray(32) { 9 }

    /**
     * Waits up to 20 s for the first value that passes check. If none comes, withTimeout throws
     * and the test fails.
     */
    private suspend fun <T> Flow<T>.until(check: (T) -> Boolean): T = withTimeout(20_000) { first(check) }

    @Test
    fun `a phone sees the PC, and its commands reach the PC's player sealed`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val hub = Hub()
        val pc = FakePlayer()
        // The phone starts paused while the PC plays.
        val phone = FakePlayer().apply { snapshot.value = snapshot.value.copy(playing = false) }
        val pcSide = ConnectSession("pc-1", "Desk", DeviceKind.PC, ConnectCrypto(key), hub.open("c1"), pc, scope,
            { System.currentTimeMillis() }, "1.6.28", SentMarks.InMemory(), ConnectPlaces.None) {}
        val phoneSide = ConnectSession("ph-2", "Pocket", DeviceKind.PHONE, ConnectCrypto(key), hub.open("c2"), phone, scope,
            { System.currentTimeMillis() }, "1.6.28", SentMarks.InMemory(), ConnectPlaces.None) {}
        // The sessions exist before this, and each socket then gets a You event naming its own
        // conn.
        hub.sockets.forEach { it.events.tryEmit(RelayEvent.You(it.conn, 0)) }

        // Waits until the phone sees a device playing elsewhere, then checks that it is the PC,
        // with its name and current song.
        val there = phoneSide.playingElsewhere.until { it != null }!!
        assertEquals("pc-1", there.id)
        assertEquals("Desk", there.name)
        assertEquals("v1", there.place?.songId)

        // Sends a volume of 0.25 and then a seek to 42000 ms. The PC's player must log exactly
        // these two calls, in this order.
        phoneSide.control("pc-1", "volume", null, 0.25f, null, null, null, null)
        phoneSide.control("pc-1", "seek", 42_000, null, null, null, null, null)
        // Polls every 20 ms until both calls have arrived.
        withTimeout(20_000) { while (pc.calls.size < 2) kotlinx.coroutines.delay(20) }
        assertEquals(listOf("volume 0.25", "seek 42000"), pc.calls)
        // Nothing on the wire is readable: pairwise frames are sealed, content rides an epoch.
        assertTrue(hub.frames.none { (_, f) -> "volume" in f || "Desk" in f })
        // The phone's own player received nothing, because commands act only on the device they
        // name.
        assertTrue(phone.calls.isEmpty())
        pcSide.close(); phoneSide.close(); scope.cancel()
    }

    @Test
    fun `the device playback moved to keeps the bar while paused, takes the queue, and This PC takes it back`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val hub = Hub()
        val pc = FakePlayer()
        val phone = FakePlayer().apply { snapshot.value = snapshot.value.copy(playing = false) }
        val pcSide = ConnectSession("pc-1", "Desk", DeviceKind.PC, ConnectCrypto(key), hub.open("c1"), pc, scope,
            { System.currentTimeMillis() }, "", SentMarks.InMemory(), ConnectPlaces.None) {}
        val phoneSide = ConnectSession("ph-2", "Pocket", DeviceKind.PHONE, ConnectCrypto(key), hub.open("c2"), phone, scope,
            { System.currentTimeMillis() }, "", SentMarks.InMemory(), ConnectPlaces.None) {}
        hub.sockets.forEach { it.events.tryEmit(RelayEvent.You(it.conn, 0)) }
        phoneSide.playingElsewhere.until { it != null }

        // Moves playback from the PC to ph-2. The PC then waits to see the phone playing.
        pcSide.playOn("ph-2")
        pcSide.playingElsewhere.until { it?.state?.playing == true }
        pcSide.control("ph-2", "pause", null, null, null, null, null, null)
        // After a pause the phone is still reported in playingElsewhere, now with playing false,
        // instead of dropping out.
        assertEquals("ph-2", pcSide.playingElsewhere.until { it?.state?.playing == false }?.id)
        assertTrue(pcSide.queueThere(listOf(SongRef("v2", "Other", "Artist")), false))
        // queueThere reported success, and now the phone's player must log its queue call.
        withTimeout(20_000) { while ("queue" !in phone.calls) kotlinx.coroutines.delay(20) }
        // Picking the PC's own id takes playback back: playingElsewhere becomes null and the PC's
        // player is playing again.
        pcSide.playOn("pc-1")
        pcSide.playingElsewhere.until { it == null }
        assertTrue(pc.snapshot.value.playing)
        pcSide.close(); phoneSide.close(); scope.cancel()
    }

    @Test
    fun `a replayed command and one for a busy player are not carried out`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val hub = Hub()
        val pc = FakePlayer()
        val pcSide = ConnectSession("pc-1", "Desk", DeviceKind.PC, ConnectCrypto(key), hub.open("c1"), pc, scope,
            { System.currentTimeMillis() }, "", SentMarks.InMemory(), ConnectPlaces.None) {}
        val phoneSide = ConnectSession("ph-2", "Pocket", DeviceKind.PHONE, ConnectCrypto(key), hub.open("c2"), FakePlayer(), scope,
            { System.currentTimeMillis() }, "", SentMarks.InMemory(), ConnectPlaces.None) {}
        hub.sockets.forEach { it.events.tryEmit(RelayEvent.You(it.conn, 0)) }
        phoneSide.playingElsewhere.until { it != null }

        phoneSide.control("pc-1", "next", null, null, null, null, null, null)
        withTimeout(20_000) { while (pc.calls.isEmpty()) kotlinx.coroutines.delay(20) }
        // Takes the last frame the phone's socket sent, which is the next command, and feeds it
        // unchanged to the PC's socket a second time.
        val command = synchronized(hub.frames) { hub.frames.last { it.first == "c2" }.second }
        hub.sockets.first { it.conn == "c1" }.events.tryEmit(RelayEvent.Message("c2", 0, command))

        // A non-null busy marks the PC's player as busy, so the previous command sent after this
        // must not run.
        pc.busy = "In Listen together"
        phoneSide.control("pc-1", "previous", null, null, null, null, null, null)
        // A dropped command produces no event to wait on, so the test gives it half a second
        // before checking.
        kotlinx.coroutines.delay(500)
        // Only the first next ran. Neither the repeated frame nor previous reached the player.
        assertEquals(listOf("next"), pc.calls)
        pcSide.close(); phoneSide.close(); scope.cancel()
    }
}
