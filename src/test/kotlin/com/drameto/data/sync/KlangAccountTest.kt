package com.drameto.data.sync

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.account.KlangAccountServer

/** The account jobs against the account server stand-in on 127.0.0.1. */
class KlangAccountTest {
    private val server = KlangAccountServer.start()
    private val dir: File = Files.createTempDirectory("klang-account").toFile()
    private val password = "violet-harbour-lamp".toCharArray()

    @AfterTest
    fun tearDown() {
        server.close()
        dir.deleteRecursively()
    }

    private fun account(name: String) = KlangAccount(HttpKlangApi(server.base), AccountVault(File(dir, "$name.bin")), name)

    private suspend fun signedUp(name: String): KlangAccount = account(name).apply {
        requestSignupCode(" Me@Example.com")
        assertEquals(12, signUp("me@example.com", server.codeFor("me@example.com")!!, password.copyOf()).split(' ').size)
    }

    @Test
    fun `an account made on one PC signs in on another with the same library key, not with a wrong password`() = runBlocking {
        val first = signedUp("pc1")
        val second = account("pc2")
        assertFailsWith<ApiError.WrongKey> { second.signIn("me@example.com", "violet-harbour-lump".toCharArray()) }
        assertFalse(second.signedIn.value)
        second.signIn("ME@example.com", password.copyOf())
        assertTrue(second.signedIn.value)
        assertContentEquals(first.libraryKey(), second.libraryKey())
        assertEquals(setOf("pc1", "pc2"), second.devices().map { it.name }.toSet())
        // Both devices published themselves on the sealed roster, which verifies under the key.
        assertEquals(2, second.verifiedRoster()!!.first.devices.size)
    }

    @Test
    fun `a PC paired from a signed-in device by matching words gets the library key`() = runBlocking {
        val phone = signedUp("phone")
        val pc = account("pc")
        withTimeout(60_000) {
            val pending = pc.startLink()
            val shown = CompletableDeferred<List<String>>()
            val joiner = launch(Dispatchers.IO) {
                pending.words.collect { words ->
                    shown.complete(words)
                    pending.confirm(true)
                }
            }
            val request = phone.claimLink(pending.code)
            assertEquals(shown.await(), request.words)
            phone.approveLink(request)
            joiner.join()
        }
        assertTrue(pc.signedIn.value)
        assertContentEquals(phone.libraryKey(), pc.libraryKey())
        assertEquals("me@example.com", pc.email())
    }

    @Test
    fun `a removal blocked before sync is known leaves the rotation pending, and finishing it gives the library a new key`() = runBlocking {
        val pc1 = signedUp("pc1")
        val pc2 = account("pc2").apply { signIn("me@example.com", password.copyOf()) }
        val before = pc1.libraryKey()!!.copyOf()
        // No sync has run yet, so the collections are unknown and the removal can't rotate.
        val pc2Id = pc1.devices().first { it.name == "pc2" }.id
        assertEquals(KlangAccount.Removal.NO_SYNC, pc1.removeDevice(pc2Id, password.copyOf()))
        assertFalse(pc2Id in pc1.devices().map { it.id })
        // The account page shows "Protect my library" while a rotation is pending.
        assertTrue(pc1.rotationPending())
        pc1.latestCollections = emptyList()
        assertEquals(KlangAccount.Removal.ROTATED, pc1.finishPendingRotation(password.copyOf()))
        assertFalse(pc1.rotationPending())
        assertFalse(before.contentEquals(pc1.libraryKey()))
    }

    @Test
    fun `a pending rotation that a stranger's session stops stays pending and keeps the key`() = runBlocking {
        val pc1 = signedUp("pc1")
        account("pc2").signIn("me@example.com", password.copyOf())
        val pc2Id = pc1.devices().first { it.name == "pc2" }.id
        assertEquals(KlangAccount.Removal.NO_SYNC, pc1.removeDevice(pc2Id, password.copyOf()))
        // The server names a live session the roster doesn't vouch for, so the new key can't go out.
        val real = HttpKlangApi(server.base)
        val api = object : KlangApi by real {
            override suspend fun rotationStart(auth: AuthTokens, fromGen: Int, removing: String?) =
                real.rotationStart(auth, fromGen, removing).let {
                    RotationStart(it.rotationId, it.roster, it.rosterVersion, it.sessions + "stranger", it.cursor)
                }
        }
        val again = KlangAccount(api, AccountVault(File(dir, "pc1.bin")), "pc1").apply { latestCollections = emptyList() }
        val before = again.libraryKey()!!.copyOf()
        assertEquals(KlangAccount.Removal.OUTDATED, again.finishPendingRotation(password.copyOf()))
        assertTrue(again.rotationPending(), "the rotation is still pending")
        assertEquals(KlangAccount.Removal.OUTDATED, again.finishPendingRotation(password.copyOf()))
        assertContentEquals(before, again.libraryKey())
    }
}
