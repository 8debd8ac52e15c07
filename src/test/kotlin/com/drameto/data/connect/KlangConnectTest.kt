/*
 * Checks that two copies signed in to one account find each other through a local relay, and that
 * device-menu actions taken on one copy show up on the other. The desk copy goes through the
 * process-wide KlangConnect singleton, as the app wires it. The laptop copy is a KlangConnectCore
 * built by hand. Both copies share the test's coroutine scope, account server and temp directory.
 * Every wait on a device list is bounded by a timeout, because updates arrive asynchronously over
 * the relay.
 */
package com.drameto.data.connect

import androidx.compose.ui.ImageComposeScene
import com.drameto.data.Http
import com.drameto.data.library.SongRef
import com.drameto.data.sync.AccountVault
import com.drameto.data.sync.ApiError
import com.drameto.data.sync.HttpKlangApi
import com.drameto.data.sync.KlangAccount
import com.drameto.desktop.ui.PlayerBar
import com.drameto.desktop.ui.Toasts
import com.drameto.desktop.ui.removeProblem
import com.drameto.playback.QueueStore
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.account.KlangAccountServer
import stubs.relay.LocalRelay

/** Two copies signed in to one account meet over the relay stand-in, one wired as main wires KlangConnect. */
class KlangConnectTest {
    /**
     * The account server both KlangAccounts reach through HttpKlangApi; tearDown closes it.
     */
    private val server = KlangAccountServer.start()
    private val relay = LocalRelay()
    private val dir: File = Files.createTempDirectory("klang-connect").toFile()
    /**
     * With a SupervisorJob, one failing child doesn't cancel its siblings. Cancelling the scope in
     * tearDown stops every link opened with it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Kept as a CharArray, and each use passes copyOf(), so whatever a call does to the array it
     * receives leaves this one intact for the later sign-in and remove calls.
     */
    private val password = "violet-harbour-lamp".toCharArray()

    @AfterTest
    fun tearDown() {
        // Coroutines stop first, then the relay and server they talk to close, then the vault
        // files under dir are deleted.
        scope.cancel()
        relay.close()
        server.close()
        dir.deleteRecursively()
    }

    /** A player with nothing queued. */
    private class Idle : ConnectPlayer {
        override val busy: String? = null
        override val snapshot = MutableStateFlow(PlayerSnapshot(false, null, 0, null, 1f, 0, 0, false, 0))
        /**
         * With no saved place there is nothing to hand to another device; the test expects playOn
         * from this copy to end in the nothing-to-play toast.
         */
        override fun place(): QueueStore.Saved? = null
        /**
         * Accepts any ref.
         */
        override fun canPlay(ref: SongRef) = true
        override fun playPlace(place: QueueStore.Saved): String? = null
        override fun play() {}
        override fun pause() {}
        override fun next() {}
        override fun previous() {}
        override fun seekTo(ms: Long) {}
        override fun setVolume(v: Float) {}
    }

    /**
     * Each account gets its own vault file under dir, named after its device name, so the two
     * copies keep separate stored sessions against one server.
     */
    private fun account(name: String) = KlangAccount(HttpKlangApi(server.base), AccountVault(File(dir, "$name.bin")), name)

    /**
     * Builds the laptop's client by hand rather than through the singleton. It takes the account
     * provider, the signedIn flow, an idle player, the relay's WebSocket URL on its free local
     * port, and a factory that opens a ConnectLink for each URL and ticket. It is then marked
     * reachable under "app", which the desk copy must see before it lists the laptop as open.
     */
    private fun connect(account: KlangAccount) = KlangConnectCore(
        scope, { account.asConnectAccount() }, account.signedIn, Idle(), DeviceKind.PC,
        "ws://127.0.0.1:${relay.port}/v1/connect", flowOf(true), 0L,
        { u, ticket -> ConnectLink(u, ticket, Http.client, scope) },
    ).apply { reachable("app", true) }

    /**
     * Returns the first emission that passes check, and fails the test after 30 seconds instead of
     * hanging.
     */
    private suspend fun <T> Flow<T>.until(check: (T) -> Boolean): T = withTimeout(30_000) { first(check) }

    @Test
    fun `two copies see each other open, and rename, remove and the nothing-to-play notice reach the other`() = runBlocking {
        // The desk signs up with the code the server hands out through codeFor. The laptop then
        // signs in with the same email and password, so both are devices of one account.
        val first = account("Desk").apply {
            requestSignupCode("me@example.com")
            signUp("me@example.com", server.codeFor("me@example.com")!!, password.copyOf())
        }
        val second = account("Laptop").apply { signIn("me@example.com", password.copyOf()) }
        // This copy is wired as main wires it; the player bar shows its notices.
        KlangConnect.init({ first }, first.signedIn, Idle(), DeviceKind.PC, flowOf(true), 0L, dir,
            url = "ws://127.0.0.1:${relay.port}/v1/connect")
        KlangConnect.reachable("app", true)
        val laptop = connect(second)
        // A headless 1200×100 scene hosting PlayerBar, where toasts appear; it only updates when
        // render() is called.
        val bar = ImageComposeScene(1200, 100) { PlayerBar() }
        try {
            // Each lists the other as open, not among the devices that aren't.
            val deskId = first.deviceId()!!
            val laptopId = second.deviceId()!!
            KlangConnect.devices.until { list -> list.any { it.id == laptopId && it.reachable } }
            laptop.devices.until { list -> list.any { it.id == deskId && it.reachable } }

            // Playing on a device from a copy with nothing queued says so in a toast.
            repeat(3) { bar.render() }
            KlangConnect.playOn(laptopId)
            // Polls every 50 ms, rendering each time, until the toast text matches; gives up after
            // 10 seconds.
            withTimeout(10_000) {
                while (Toasts.shown.value?.text != "Nothing to play on that device yet") { bar.render(); delay(50) }
            }

            // The device menu's calls.
            assertTrue(KlangConnect.rename(laptopId, "Study").isSuccess)
            KlangConnect.devices.until { list -> list.any { it.id == laptopId && it.name == "Study" } }
            assertEquals("Study", second.devices().first { it.id == laptopId }.name)

            // A wrong password fails with an ApiError, and removeProblem turns it into the message
            // the UI shows. The right password then drops the laptop from the desk's live list and
            // from the server's list.
            val wrong = KlangConnect.remove(laptopId, "violet-harbour-lump".toCharArray()).exceptionOrNull()
            assertTrue(wrong is ApiError, "$wrong")
            assertEquals("That password isn't right.", removeProblem(wrong))
            assertTrue(KlangConnect.remove(laptopId, password.copyOf()).isSuccess)
            KlangConnect.devices.until { list -> list.none { it.id == laptopId } }
            assertTrue(first.devices().none { it.id == laptopId })
        } finally {
            // KlangConnect is process-wide, so it is marked unreachable again here rather than
            // left open for later tests.
            bar.close()
            KlangConnect.reachable("app", false)
        }
    }
}
