/*
 * Checks that SingleInstance lets only one launch per storage root run. The first claim succeeds
 * and listens. A second claim on the same root fails and instead makes the running copy call its
 * callback, which raises AppWindow. Every test gets a fresh temp root and StorageKey, and tearDown
 * releases the claim before deleting the root.
 */
package com.drameto.desktop

import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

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
    fun `a second launch does not run, and brings the running copy's window back instead`() = runBlocking {
        // The running copy hears a second launch as main wires it: AppWindow.show().
        assertTrue(SingleInstance.claim(root, show = true) { AppWindow.show() })
        // Hidden first, so visible being true afterwards can only come from the raise.
        AppWindow.hide()
        // Started undispatched, so it listens before the second launch asks.
        val raised = async(start = CoroutineStart.UNDISPATCHED) { withTimeoutOrNull(5_000) { AppWindow.raises.first() } }

        // The second claim returns false, and its own callback must never be called.
        assertFalse(SingleInstance.claim(root, show = true) { fail("the second launch must not listen") })
        assertNotNull(raised.await(), "the running copy's window was not raised")
        assertTrue(AppWindow.visible.value)

        // Once the running copy has gone, the next launch runs.
        SingleInstance.release()
        // After release, the same root can be claimed again.
        assertTrue(SingleInstance.claim(root, show = false) {})
    }
}
