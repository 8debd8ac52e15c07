package com.drameto.desktop.account

import android.content.Context
import com.drameto.data.account.AccountStore
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.HttpKlangApi
import com.drameto.data.sync.VaultCipher
import com.drameto.desktop.Tones
import com.drameto.desktop.ui.spotifyCookie
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import stubs.account.KlangAccountServer
import stubs.phone.OtherDevice

/** A PC and the phone stand-in on one account: what the phone links shows on the PC's cards. */
class LinkedOnPhoneTest {
    private lateinit var server: KlangAccountServer
    private lateinit var dir: File
    private lateinit var pc: DesktopSync

    @BeforeTest
    fun setUp() {
        dir = Files.createTempDirectory("klang-phone").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(dir, VaultCipher.None)
        server = KlangAccountServer.start()
    }

    @AfterTest
    fun tearDown() {
        pc.close()
        server.close()
        StorageKey.forgetForTests()
        dir.deleteRecursively()
    }

    /** One account sync of the PC, once its engine is open. */
    private suspend fun pcSync() {
        repeat(100) { if (pc.sync() != null) return; delay(100) }
        error("the PC's sync never opened")
    }

    @Test
    fun `services linked on the phone show connected on the PC, and unlinked again`() = runBlocking {
        pc = DesktopSync(Context(File(dir, "pc")), HttpKlangApi(server.base), VaultCipher.None, "PC", scheduled = false)
        pc.account.requestSignupCode("me@example.com")
        pc.account.signUp("me@example.com", server.codeFor("me@example.com")!!, "violet-harbour-lamp".toCharArray())
        val phone = OtherDevice(HttpKlangApi(server.base), File(dir, "phone").apply { mkdirs() })
        phone.signIn("me@example.com", "violet-harbour-lamp")
        phone.run("spotify", listOf("sp_dc=klang"))
        phone.run("youtube", listOf("SAPISID=stand-in", "Ann", "ann@example.com"))
        pcSync()

        assertTrue(AccountPages.serviceCards().first { it.key == "spotify" }.connected)
        assertEquals("sp_dc=klang", spotifyCookie())
        assertEquals("Signed in as ann@example.com", AccountPages.youtubeCard().line)

        phone.run("clear", listOf("spotify"))
        pcSync()
        assertFalse(AccountPages.serviceCards().first { it.key == "spotify" }.connected)
        assertNull(spotifyCookie())
        assertTrue(AccountPages.youtubeCard().signedIn)

        // "Sign out of YouTube Music" on the PC: the next sync doesn't bring the session back.
        AccountStore.signOut()
        pcSync()
        assertEquals("Sign in to YouTube Music on your phone. It comes here by itself.", AccountPages.youtubeCard().line)
    }

    @Test
    fun `a first upload cut off last run goes on at the next start`() = runBlocking {
        val home = Context(File(dir, "pc"))
        val last = DesktopSync(home, HttpKlangApi(server.base), VaultCipher.None, "PC", scheduled = false)
        last.account.requestSignupCode("me@example.com")
        last.account.signUp("me@example.com", server.codeFor("me@example.com")!!, "violet-harbour-lamp".toCharArray())
        // The first upload stops after its first step.
        last.core.afterSignIn().first()
        last.close()
        assertTrue(last.core.importUnfinished)
        // The next start; Unconfined runs its catch-up inside the constructor, as a quick IO thread can.
        pc = DesktopSync(home, HttpKlangApi(server.base), VaultCipher.None, "PC", scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined))
        assertTrue(Tones.waitFor { pc.import.value.done }, "${pc.import.value}")
        assertFalse(pc.core.importUnfinished)
    }
}
