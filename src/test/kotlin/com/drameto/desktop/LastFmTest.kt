package com.drameto.desktop

import android.content.Context
import com.drameto.data.lastfm.LastFm
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import com.drameto.desktop.play.PlayQueue
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import stubs.lastfm.LastFmServer

/** Last.fm scrobbling through LastFmDesktop, against the Last.fm stand-in (stubs/lastfm). */
class LastFmTest {
    private lateinit var root: File

    companion object {
        val server by lazy { LastFmServer.start(port = 0, key = "k3y", secret = "s3cret", user = "ana") }
        /** The app starts the scrobbler once. */
        val started by lazy { LastFmDesktop.start() }
    }

    @BeforeTest
    fun setUp() {
        Tones.out
        root = Files.createTempDirectory("klang-lastfm").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        System.setProperty("klang.lastfm.host", server.base)
        LastFm.init(Context(root))
        LastFmDesktop.useFile(File(root, "lastfm.json"))
        Player.pauseAll()
        PlayQueue.reset()
    }

    @AfterTest
    fun tearDown() {
        Player.pauseAll()
        System.setProperty("klang.sound.speed", "4")
        LastFmDesktop.signOut()
        root.deleteRecursively()
    }

    /** Signs in as the settings dialog does and waits for the answer. */
    private fun signIn(key: String, secret: String): String? {
        LastFmDesktop.setOwnKeys(key, secret)
        var answer: Any? = Unit
        LastFmDesktop.signIn { answer = it }
        assertTrue(Tones.waitFor(20_000) { answer != Unit }, "sign-in answered")
        return answer as String?
    }

    @Test
    fun `signed in with the user's keys, a counted listen is announced and scrobbled, and a restart sends the queue`() {
        assertNull(signIn("k3y", "s3cret"))
        assertEquals("ana", LastFm.account.value?.user)
        started
        // Two seconds of song a second, so the loop's one-second steps count as listening.
        System.setProperty("klang.sound.speed", "2")
        // Put back paused, the song is taken before the player knows its length: its listed one counts.
        Player.restoreQueue(Tones.songs(Tones.wav("scrobbled", 40.0)), null, 0, 0, false, Player.Repeat.OFF)
        Thread.sleep(1_500)
        Player.toggle()
        assertTrue(Tones.waitFor { server.nowPlaying["ana"]?.track == "scrobbled" }, "now playing")
        assertTrue(Tones.waitFor(20_000) { server.scrobbles.any { it.track == "scrobbled" && it.duration == "40" } }, "scrobbled")
        assertTrue(Tones.waitFor { LastFmDesktop.state.value.queue.isEmpty() })
        // A song listed with no length, put back paused as sync does: the player's, once it knows it, counts.
        Player.replacePausedQueue(Tones.songs(Tones.wav("unlisted", 40.0)).map { it.copy(durationText = null) }, null, 0, 0,
            false, Player.Repeat.OFF, force = true)
        Thread.sleep(1_500)
        Player.toggle()
        assertTrue(Tones.waitFor(20_000) { server.scrobbles.any { it.track == "unlisted" && it.duration == "40" } }, "unlisted")
        Player.pauseAll()

        // Queued while Last.fm can't be reached, kept on disk, sent when the app starts again.
        System.setProperty("klang.lastfm.host", "http://127.0.0.1:1")
        val offline = LastFmDesktop.Scrobble("Aria Vale", "Offline", null, System.currentTimeMillis() / 1000)
        LastFmDesktop.update { it.copy(queue = it.queue + offline) }
        LastFmDesktop.flush()
        Thread.sleep(500)
        assertEquals(listOf(offline), LastFmDesktop.state.value.queue)
        System.setProperty("klang.lastfm.host", server.base)
        LastFmDesktop.useFile(File(root, "lastfm.json"))
        LastFmDesktop.flush()
        assertTrue(Tones.waitFor { server.scrobbles.any { it.track == "Offline" } }, "sent after the restart")

        // Scrobbling off: the next song is neither announced nor counted.
        LastFmDesktop.setScrobbling(false)
        Player.playAll(Tones.songs(Tones.wav("unheard", 40.0)), 0)
        Thread.sleep(3_000)
        assertEquals("unlisted", server.nowPlaying["ana"]?.track)

        LastFmDesktop.signOut()
        assertNull(LastFm.account.value)
        assertNull(LastFmDesktop.state.value.session)
    }

    @Test
    fun `a wrong secret is refused with Last_fm's words`() {
        assertEquals("Invalid method signature supplied", signIn("k3y", "not-it"))
        assertNull(LastFm.account.value)
    }

    @Test
    fun `a session Last_fm no longer knows signs out instead of looking connected`() {
        LastFmDesktop.setOwnKeys("k3y", "s3cret")
        LastFmDesktop.adopt(LastFmDesktop.Session("revoked", "ana", "k3y", "s3cret"))
        LastFmDesktop.update { it.copy(queue = listOf(LastFmDesktop.Scrobble("Aria Vale", "Lanterns", null, 1))) }
        LastFmDesktop.flush()
        assertTrue(Tones.waitFor { LastFm.account.value == null && LastFmDesktop.state.value.session == null })
        assertTrue(server.scrobbles.none { it.track == "Lanterns" })
    }
}
