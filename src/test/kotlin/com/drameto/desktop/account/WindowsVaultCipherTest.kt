package com.drameto.desktop.account

import com.drameto.data.storage.SealedFile
import com.drameto.data.storage.StorageKey
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The storage key as main opens it: StorageKey.init(root, WindowsVaultCipher.storageKey), sealed
 * with DPAPI. Off Windows, DPAPI is the stand-in from stubs/dpapi (built by stubs/dpapi/build.sh).
 */
class WindowsVaultCipherTest {
    private lateinit var root: File

    init {
        if (System.getProperty("jna.library.path") == null) {
            System.setProperty("jna.library.path", File("stubs/dpapi/build").absolutePath)
        }
    }

    @BeforeTest
    fun setUp() {
        root = Files.createTempDirectory("klang-vault").toFile()
        StorageKey.forgetForTests()
    }

    @AfterTest
    fun tearDown() {
        StorageKey.forgetForTests()
        root.deleteRecursively()
    }

    @Test
    fun `the storage key made on the first start opens again on the next, so sealed files stay readable`() {
        StorageKey.init(root, WindowsVaultCipher.storageKey)
        assertTrue(StorageKey.madeThisStart)
        val file = File(root, "files/data.bin")
        SealedFile.writeBytes(file, byteArrayOf(4, 5, 6))

        // The next start of the app.
        StorageKey.forgetForTests()
        StorageKey.init(root, WindowsVaultCipher.storageKey)
        assertFalse(StorageKey.madeThisStart)
        assertFalse(StorageKey.lostThisStart)
        assertContentEquals(byteArrayOf(4, 5, 6), SealedFile.readBytes(file))
    }

    @Test
    fun `what the account vault sealed does not open as the storage key, which is set aside and made anew`() {
        File(root, StorageKey.FILE_NAME).writeBytes(WindowsVaultCipher.seal(ByteArray(32) { 1 }))

        StorageKey.init(root, WindowsVaultCipher.storageKey)

        assertTrue(StorageKey.lostThisStart)
        assertTrue(StorageKey.madeThisStart)
        assertEquals(1, root.listFiles()!!.count { it.name.startsWith("${StorageKey.FILE_NAME}.lost-") })
    }
}
