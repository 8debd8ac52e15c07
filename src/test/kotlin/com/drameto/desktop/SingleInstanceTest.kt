package com.drameto.desktop

import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail

class SingleInstanceTest {
    private lateinit var root: File

    @BeforeTest
    fun setUp() {
        root = Files.createTempDirectory("klang-instance").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
    }

    @AfterTest
    fun tearDown() {
        SingleInstance.release()
        StorageKey.forgetForTests()
        root.deleteRecursively()
    }

    @Test
    fun `a second launch does not run, and brings the running copy forward instead`() {
        val shown = CountDownLatch(1)
        assertTrue(SingleInstance.claim(root, show = true) { shown.countDown() })

        assertFalse(SingleInstance.claim(root, show = true) { fail("the second launch must not listen") })
        assertTrue(shown.await(5, TimeUnit.SECONDS), "the running copy was not asked to show itself")

        // Once the running copy has gone, the next launch runs.
        SingleInstance.release()
        assertTrue(SingleInstance.claim(root, show = false) {})
    }
}
