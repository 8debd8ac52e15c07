/*
 * Checks connecting to a Subsonic server, keeping the connection, building signed stream
 * addresses, and switching a playing song to its lossless copy there. The SubsonicServer runs on
 * loopback through a lazy companion value shared by every test. Each test gets its own folder,
 * with StorageKey set up before Subsonic.init, and tearDown disconnects so no test finds another's
 * server.
 */
package com.drameto.data.subsonic

import android.content.Context
import com.drameto.data.innertube.StandIn
import com.drameto.data.model.Song
import com.drameto.desktop.Player
import com.drameto.desktop.Tones
import com.drameto.desktop.play.PlayQueue
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.catalogue.Catalogue
import stubs.catalogue.Media
import stubs.subsonic.SubsonicServer

/** The user's music server, played by the Subsonic stand-in (stubs/subsonic) on loopback. */
class SubsonicTest {
    private lateinit var root: File
    private val password = "hunter2"

    companion object {
        /** Started once: it encodes its FLAC files when it starts. */
        val server by lazy { SubsonicServer.start(port = 0, user = "ana", password = "hunter2") }
    }

    /**
     * Lowercase hex MD5, the form the Subsonic token takes.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Splits a raw query into decoded name to value pairs; a repeated name keeps its last value.
     */
    private fun query(uri: URI) = uri.rawQuery.split('&').associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    @BeforeTest
    fun setUp() {
        root = Files.createTempDirectory("klang-subsonic").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        Subsonic.init(Context(root))
    }

    @AfterTest
    fun tearDown() {
        Subsonic.disconnect()
        StorageKey.forgetForTests()
        root.deleteRecursively()
    }

    @Test
    fun `connecting keeps the server, and its songs stream with the same signed login`() {
        // The trailing slash given here is dropped: the kept url equals the server's own.
        val connected = runBlocking { Subsonic.connect(server.url + "/", "ana", password) }.getOrThrow()
        assertEquals(connected, Subsonic.server.value)
        assertEquals(server.url, connected.url)

        // The subsonic: prefix is stripped to give the server's track id.
        val address = assertNotNull(Subsonic.streamUrl("subsonic:tr-stubSong001"))
        val stream = query(URI(address))
        assertEquals("tr-stubSong001", stream["id"])
        // Token login: t must be the MD5 of the password followed by the salt s sent beside it.
        assertEquals(md5(password + stream["s"]), stream["t"])
        // A FLAC stream begins with the four bytes fLaC.
        assertEquals("fLaC", URI(address).toURL().openStream().use { String(it.readNBytes(4)) })

        // The next start finds it again.
        Subsonic.init(Context(root))
        assertEquals(connected, Subsonic.server.value)
    }

    @Test
    fun `a wrong password is refused with the server's words and nothing is kept`() {
        val result = runBlocking { Subsonic.connect(server.url, "ana", "nope") }
        assertTrue(result.isFailure)
        assertEquals("Wrong username or password", result.exceptionOrNull()?.message)
        assertNull(Subsonic.server.value)
        // With no server kept, streamUrl returns null for the same song id.
        assertNull(Subsonic.streamUrl("subsonic:tr-stubSong001"))
    }

    @Test
    fun `a playing catalogue song switches to its lossless copy on the server`() {
        // Reading Tones.out makes that object initialise before playback begins.
        Tones.out
        StandIn.start()
        // The stand-in encodes a song's streams on first ask, under the same JavaCV lock the
        // player's decoder holds while it waits for them; in one process they are made first.
        val track = Catalogue.track("stubSong001")!!
        Media.Format.entries.forEach { Media.bytes(track, it) }
        runBlocking { Subsonic.connect(server.url, "ana", password) }.getOrThrow()
        PlayQueue.reset()
        try {
            Player.playAll(listOf(Song("stubSong001", "Glass Harbour", "Aria Vale", durationText = "3:21")), 0)
            // Waits for the player to name the server as its source and to be past 5 s; on failure
            // the message shows the last quality seen.
            assertTrue(Tones.waitFor {
                Player.quality.value?.source == "Your music server" && Player.positionMs() > 5_000
            }, "playing from the server: ${Player.quality.value}")
            assertTrue(Player.quality.value!!.lossless)
        } finally {
            // Pausing in finally stops playback even when an assertion above fails.
            Player.pauseAll()
        }
    }
}
