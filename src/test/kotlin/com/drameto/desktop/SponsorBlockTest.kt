package com.drameto.desktop

import com.drameto.data.innertube.StandIn
import com.drameto.data.library.SongStandIns
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.play.PlayQueue
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import java.io.File
import kotlin.test.AfterTest
import kotlinx.coroutines.runBlocking
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertTrue
import stubs.catalogue.Catalogue
import stubs.catalogue.Media
import stubs.sponsorblock.SponsorBlockServer

/** SponsorBlock on a catalogue music video, with the segments from the SponsorBlock stand-in. */
class SponsorBlockTest {
    @BeforeTest
    fun setUp() {
        Tones.out
        StorageKey.forgetForTests()
        StorageKey.init(File(Tones.dir, "app"), VaultCipher.None)
    }

    @AfterTest
    fun tearDown() {
        Player.pauseAll()
        AppSettings.updatePlayback { it.copy(sponsorBlock = true) }
        SongStandIns.resetForTest()
        System.clearProperty("klang.sponsorblock.host")
        System.setProperty("klang.sound.speed", "4")
    }

    /** Plays the video, pauses it once its length is known and seeks by hand into its "subscribe" ask (2–2.5 s). */
    private fun landsAfterSeek(sponsorBlock: Boolean): Long {
        AppSettings.updatePlayback { it.copy(sponsorBlock = sponsorBlock, automix = false, crossfadeSeconds = 0, autoplay = false) }
        PlayQueue.reset()
        // The catalogue's one music video with no album version: the player's check finds none, so it plays as itself.
        Player.playAll(listOf(Song("stubVideo03", "Harbour Sessions", "Aria Vale", isVideo = true)), 0)
        assertTrue(Tones.waitFor { Player.playing.value && Player.durationOf.value.let { (id, ms) -> id == "stubVideo03" && ms > 0 } },
            "playing ${Player.playing.value}, length ${Player.durationOf.value}, at ${Player.positionMs()}, ${Player.quality.value}")
        Player.toggle()
        // The segments come a moment after the length; each seek ticks, and a tick skips a segment.
        Tones.waitFor(3_000) { Player.seekTo(2_100); Player.positionMs() >= 2_500 }
        return Player.positionMs()
    }

    @Test
    fun `a music video's sponsor segment is skipped with SponsorBlock on, and not with it off`() {
        StandIn.start()
        // The stand-in encodes in this JVM under the lock the player's decoder holds: made first.
        Media.Format.entries.forEach { Media.bytes(Catalogue.track("stubVideo03")!!, it) }
        runBlocking { Streams.resolve("stubVideo03", kind = Streams.Kind.OPUS) }
        // The 4 s video plays at the real pace here, so it is still playing when it is paused.
        System.setProperty("klang.sound.speed", "1")
        SponsorBlockServer.start().use { server ->
            System.setProperty("klang.sponsorblock.host", server.base)
            assertTrue(landsAfterSeek(true) >= 2_500, "skipped to the segment's end")
            assertTrue(landsAfterSeek(false) < 2_500, "left where the seek put it")
        }
    }
}
