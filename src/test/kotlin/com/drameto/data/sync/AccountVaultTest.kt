package com.drameto.data.sync

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class AccountVaultTest {
    /** Turns every byte around, so a vault read without it doesn't decode. */
    private val flip = object : VaultCipher {
        override fun seal(b: ByteArray) = ByteArray(b.size) { (b[it].toInt() xor 0x5a).toByte() }
        override fun open(b: ByteArray) = seal(b)
    }

    @Test
    fun `the signed-in account survives a restart and is gone after clear`() {
        val dir = Files.createTempDirectory("vault").toFile()
        try {
            val file = dir.resolve("vault.bin")
            val stored = Stored(
                "a@b.c", "dev1", Session("t", 99, "r", "dev1"), ByteArray(32) { 7 },
                keyGen = 2, highestGen = 2, pending = PendingRotation(2),
            )
            AccountVault(file, flip).save(stored)
            val back = AccountVault(file, flip).load()!!
            assertEquals("a@b.c", back.email)
            assertEquals(stored.session, back.session)
            assertContentEquals(stored.libraryKey, back.libraryKey)
            assertEquals(PendingRotation(2), back.pending)
            // The wrong cipher reads nothing rather than garbage.
            assertNull(AccountVault(file, VaultCipher.None).load())
            AccountVault(file, flip).clear()
            assertNull(AccountVault(file, flip).load())
        } finally {
            dir.deleteRecursively()
        }
    }
}
