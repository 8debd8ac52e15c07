/*
 * Checks SealedFile, which writes data as chunks behind a header using the key StorageKey keeps in
 * root, and how StorageKey handles a key file it can't read. Each test starts from a fresh folder;
 * calling forgetForTests then init again imitates a new run.
 */
package com.drameto.data.storage

import com.drameto.data.sync.VaultCipher
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SealedFileTest {
    private lateinit var root: File

    @BeforeTest
    fun setUp() {
        root = Files.createTempDirectory("klang").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
    }

    @AfterTest
    fun tearDown() {
        StorageKey.forgetForTests()
        root.deleteRecursively()
    }

    @Test
    fun `what is written over several chunks reads back, and after a restart too`() {
        // Two full chunks plus 123 bytes, so the last chunk is partial; Random(1) gives the same
        // bytes on each run.
        val data = Random(1).nextBytes(SealedFile.CHUNK * 2 + 123)
        // The files subfolder doesn't exist in the new temporary folder, so writeBytes makes it.
        val file = File(root, "files/data.bin")
        SealedFile.writeBytes(file, data)
        assertTrue(SealedFile.isSealed(file))
        assertContentEquals(data, SealedFile.readBytes(file))
        assertContentEquals(data.copyOfRange(10, 20), ByteArray(10).also {
            // Skipping 10 then reading 10 must give bytes 10 to 19 of the data.
            SealedFile.openStream(file).use { s -> s.skip(10); s.read(it) }
        })
        // A new run loads the same key from storage.key and opens the file again.
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        assertContentEquals(data, SealedFile.readBytes(file))
    }

    @Test
    fun `a changed, cut or foreign file doesn't open`() {
        val file = File(root, "a.bin")
        SealedFile.writeBytes(file, Random(2).nextBytes(SealedFile.CHUNK + 10))
        val whole = file.readBytes()

        // Raising one byte inside the first chunk makes reading fail with IOException and opens
        // return false.
        file.writeBytes(whole.copyOf().also { it[SealedFile.HEADER + 5] = (it[SealedFile.HEADER + 5] + 1).toByte() })
        assertFailsWith<IOException> { SealedFile.readBytes(file) }
        assertFalse(SealedFile.opens(file))

        // Dropping the last chunk leaves whole chunks, but the one now last wasn't sealed as last.
        file.writeBytes(whole.copyOf(SealedFile.HEADER + SealedFile.CHUNK + SealedFile.OVERHEAD))
        assertFailsWith<IOException> { SealedFile.readBytes(file) }

        // The same bytes under another storage key don't open either.
        file.writeBytes(whole)
        StorageKey.forgetForTests()
        // Deleting the key file makes init create a new key, under which the old file can't open.
        File(root, StorageKey.FILE_NAME).delete()
        StorageKey.init(root, VaultCipher.None)
        assertFalse(SealedFile.opens(file))
        assertTrue(SealedFile.unopenableIn(root).contains(file))
    }

    @Test
    fun `a storage key that doesn't open is set aside and a new one made`() {
        // Five bytes that can't be read as a key make a damaged key file.
        File(root, StorageKey.FILE_NAME).writeBytes(ByteArray(5))
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        assertTrue(StorageKey.lostThisStart)
        assertTrue(StorageKey.madeThisStart)
        // The old key file is kept under a .lost- name, not deleted.
        assertTrue(root.list()!!.any { it.startsWith("${StorageKey.FILE_NAME}.lost-") })
    }
}
