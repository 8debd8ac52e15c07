/*
 * Runs DesktopUpdater.check against a local update server whose signatures the app does not
 * accept. Storage, settings and the updater's state folder all point into a temp folder, and the
 * update URL property points at the server. Manual checks reach the server even when a start-up
 * check would be skipped, either because one is not due yet or because automatic checks are off.
 * Every published release here must be refused with the same message and leave nothing available
 * or restorable.
 */
package com.drameto.desktop

import android.content.Context
import com.drameto.data.settings.AppSettings
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import stubs.update.Look
import stubs.update.UpdateServer

/** The update check against the update stand-in, which signs with keys the app doesn't trust. */
class DesktopUpdaterTest {
    private lateinit var root: File
    private lateinit var server: UpdateServer

    @BeforeTest
    fun setUp() {
        root = Files.createTempDirectory("klang-update").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        AppSettings.init(Context(root))
        // The updater's state lives in the temp folder and is set back to null in tearDown.
        DesktopUpdater.stateDir = root
        server = UpdateServer.start(port = 0)
        System.setProperty("klang.update.url", server.url)
    }

    @AfterTest
    fun tearDown() {
        server.close()
        System.clearProperty("klang.update.url")
        DesktopUpdater.stateDir = null
        StorageKey.forgetForTests()
        root.deleteRecursively()
    }

    /**
     * Returns the message of the IOException that a failing check must throw.
     */
    private fun refusal(manual: Boolean) =
        assertFailsWith<IOException> { runBlocking { DesktopUpdater.check(manual) } }.message

    @Test
    fun `with nothing published the app is up to date, and the next start waits a day`() = runBlocking {
        assertNull(DesktopUpdater.check(manual = true))
        server.version = "1.7.0"
        // The start's check is not due yet: it asks nothing, so it meets no release either.
        assertNull(DesktopUpdater.check(manual = false))
        assertEquals("The update information couldn't be verified", refusal(manual = true))
    }

    @Test
    fun `a release signed by other keys, tampered with or oversized is refused and not remembered`() {
        for (look in Look.entries) {
            server.version = "1.7.0"
            server.look = look
            assertEquals("The update information couldn't be verified", refusal(manual = true), look.name)
            assertNull(DesktopUpdater.available.value)
            // restore returns null, so a refused release is not offered at a later start.
            assertNull(DesktopUpdater.restore(), "nothing refused is offered again")
        }
    }

    @Test
    fun `switching automatic updates off stops the check at start, a manual check still runs`() = runBlocking<Unit> {
        server.version = "1.7.0"
        AppSettings.updateUi { it.copy(checkForUpdates = false) }
        assertNull(DesktopUpdater.check(manual = false))
        // The manual check still runs with the setting off, reaching the server and its refusal.
        refusal(manual = true)
        AppSettings.updateUi { it.copy(checkForUpdates = true) }
        // With the setting back on, the start check reaches the server and meets the same refusal.
        refusal(manual = false)
    }
}
