/*
 * Checks the Discord status against a local Discord IPC server. Storage and services go into a
 * temp folder, the presence searches that folder for the IPC endpoint, and it keeps its settings
 * in discord.json. The test sets a user application id, enables presence and waits for a
 * connection. It then checks that playing sends an activity named after the song, pausing sends
 * null, and disconnecting turns the status off and clears the activity.
 */
package com.drameto.desktop

import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import com.drameto.desktop.account.AccountPages
import com.drameto.desktop.account.DesktopServices
import com.drameto.desktop.play.PlayQueue
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.json.JSONObject
import stubs.discord.DiscordIpc

/** The Discord status through DiscordPresence, against the Discord client stand-in (stubs/discord). */
class DiscordPresenceTest {
    /**
     * The Discord card from the account pages. Its connected flag is checked before and after
     * setup and after disconnecting.
     */
    private fun card() = AccountPages.serviceCards().first { it.key == "discord" }

    @Test
    fun `with the user's application id the playing song is the status, a pause clears it, and it switches off`() {
        Tones.out
        val root = Files.createTempDirectory("klang-discord").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        DesktopServices.register(File(root, "services"), VaultCipher.None)
        val ipc = DiscordIpc.start(File(root, "run"), "ana")
        DiscordPresence.searchRoots = listOf(File(root, "run").path)
        DiscordPresence.useFile(File(root, "discord.json"))
        PlayQueue.reset()
        try {
            assertFalse(card().connected)
            // A five-digit id is refused, and the eighteen-digit one is accepted.
            assertFalse(DiscordPresence.setOwnAppId("12345"))
            assertTrue(DiscordPresence.setOwnAppId("123456789012345678"))
            DiscordPresence.setEnabled(true)
            assertTrue(card().connected)
            DiscordPresence.start()
            assertTrue(Tones.waitFor { DiscordPresence.status.value == DiscordPresence.Status.Connected })

            Player.playAll(Tones.songs(Tones.wav("presence", 30.0)), 0)
            assertTrue(Tones.waitFor { (ipc.activities.lastOrNull() as? JSONObject)?.optString("details") == "presence" }, "${ipc.activities}")
            // Activity type 2 is Discord's listening type.
            assertEquals(2, (ipc.activities.last() as JSONObject).getInt("type"))
            Player.pauseAll()
            // JSONObject.NULL as the last activity means the status was cleared.
            assertTrue(Tones.waitFor { ipc.activities.last() == JSONObject.NULL })

            // Counting sent activities lets the next wait notice a new one even if its content
            // matches the first.
            val sent = ipc.activities.size
            Player.playAll(Tones.songs(Tones.wav("presence", 30.0)), 0)
            assertTrue(Tones.waitFor { ipc.activities.size > sent })
            // Disconnecting from services must both stop presence and clear the status.
            DesktopServices.disconnectDiscord()
            assertTrue(Tones.waitFor { DiscordPresence.status.value == DiscordPresence.Status.Off && ipc.activities.last() == JSONObject.NULL })
            assertFalse(card().connected)
        } finally {
            Player.pauseAll()
            ipc.close()
            root.deleteRecursively()
        }
    }
}
