/*
 * Checks that a window focus event pulls in account changes made on another device. This PC signs
 * up against the test account server and imports. A second KlangAccount signs in as another
 * device, records a like through its own likes mirror and sync engine, and pushes it. The like
 * must be absent here until AccountFocusListener gets a focus event, then appear within
 * Tones.waitFor's wait.
 */
package com.drameto.desktop

import com.drameto.data.accountsync.LibraryMirrors
import com.drameto.data.library.LibraryStore
import com.drameto.data.library.SongRef
import com.drameto.data.sync.AccountVault
import com.drameto.data.sync.HlcClock
import com.drameto.data.sync.HttpKlangApi
import com.drameto.data.sync.KlangAccount
import com.drameto.data.sync.Mirror
import com.drameto.data.sync.MirrorBaseline
import com.drameto.data.sync.SyncEngine
import com.drameto.data.sync.SyncState
import com.drameto.desktop.account.DesktopAccountSync
import com.drameto.desktop.account.DesktopSync
import java.awt.Window
import java.awt.event.WindowEvent
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** The main window's focus listener syncs the account, bringing in what another PC changed. */
class AccountFocusTest {
    /** Headless AWT builds no window, so the focus event's source is one made without its constructor. */
    private fun bareWindow(): Window {
        // Reads the JVM's internal Unsafe singleton. Its allocateInstance then builds a Window
        // without running a constructor, so no display is needed.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        return unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, Window::class.java) as Window
    }

    @Test
    fun `focusing the window brings in a like made on another PC`() = runBlocking {
        val dir = Files.createTempDirectory("klang-focus").toFile()
        TestAccount.start()
        val server = TestAccount.server
        val password = "violet-harbour-lamp"
        try {
            val pc = DesktopAccountSync.current
            pc.account.requestSignupCode("me@example.com")
            // codeFor gives the code the test server issued for the address. The !! fails the test
            // if none was sent.
            pc.account.signUp("me@example.com", server.codeFor("me@example.com")!!, password.toCharArray())
            pc.importNow()
            // Past the capture debounce, so no sync of this PC's own is still on its way.
            Thread.sleep(DesktopSync.CAPTURE_DEBOUNCE_MS + 500)

            // The other PC likes a song and syncs it up.
            val api = HttpKlangApi(server.base)
            val other = KlangAccount(api, AccountVault(File(dir, "other.bin")), "pc2")
            other.signIn("me@example.com", password.toCharArray())
            val likes = LinkedHashMap<String, JsonElement>()
            // The mirror reads a fresh copy of likes on each capture, so entries added later are
            // seen. The apply callback does nothing, since this device only uploads.
            val mirror = Mirror(LibraryMirrors.LIKES, MirrorBaseline(File(dir, "other-likes.json")), { LinkedHashMap(likes) }) { _, _ -> }
            val engine = SyncEngine(
                api, other, SyncState(File(dir, "other-state.json")), listOf(mirror),
                HlcClock(other.deviceId()!!, System::currentTimeMillis), CoroutineScope(Job()).also { it.cancel() },
            )
            mirror.attach(engine)
            likes["focusSong01"] = Json.encodeToJsonElement(SongRef.serializer(), SongRef("focusSong01", "Tide", "Aria Vale"))
            mirror.capture()
            engine.syncNow()
            // The like must not be here before the focus event, so the later pass can only come
            // from the focus listener's sync.
            assertFalse(LibraryStore.isLiked("focusSong01"))

            AccountFocusListener().windowGainedFocus(WindowEvent(bareWindow(), WindowEvent.WINDOW_GAINED_FOCUS))
            assertTrue(Tones.waitFor { LibraryStore.isLiked("focusSong01") }, "the like came in on focus")
        } finally {
            // Kept in finally so the shared account sync is closed even when an assertion fails.
            DesktopAccountSync.current.close()
            dir.deleteRecursively()
        }
    }
}
