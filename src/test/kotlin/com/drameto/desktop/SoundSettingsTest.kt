package com.drameto.desktop

import com.drameto.data.history.History
import com.drameto.data.innertube.StandIn
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.EqualizerSettings
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import com.drameto.desktop.play.PlayQueue
import java.io.File
import kotlin.math.abs
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The sound and playback settings as the player reads them, on local tones and the stand-in sound card. */
class SoundSettingsTest {
    @BeforeTest
    fun setUp() {
        Tones.out
        StorageKey.forgetForTests()
        StorageKey.init(File(Tones.dir, "app"), VaultCipher.None)
        Player.pauseAll()
        PlayQueue.reset()
        History.resetForTest()
        AppSettings.updatePlayback { it.copy(automix = false, crossfadeSeconds = 0, autoplay = false) }
        Player.setVolume(1.0)
    }

    @AfterTest
    fun tearDown() {
        AppSettings.updateEqualizer { EqualizerSettings() }
        Player.pauseAll()
    }

    /** The largest left and right samples among the last frames the sound card received. */
    private fun peaks(frames: Int = 2_000): Pair<Int, Int> {
        val bytes = Tones.newest().readBytes()
        val peak = IntArray(2)
        var i = maxOf(44, bytes.size - frames * 4)
        while (i + 3 < bytes.size) {
            for (c in 0..1) {
                val v = (bytes[i + c * 2].toInt() and 0xFF) or (bytes[i + c * 2 + 1].toInt() shl 8)
                peak[c] = maxOf(peak[c], abs(v.toShort().toInt()))
            }
            i += 4
        }
        return peak[0] to peak[1]
    }

    @Test
    fun `the equalizer changes what both engines play, balance moves it between sides, and off gives it back plain`() {
        for (file in listOf(Tones.wav("eq", 30.0, 60.0), Tones.flac("eqflac", 30.0, 60.0))) {
            AppSettings.updateEqualizer { EqualizerSettings() }
            Player.playAll(Tones.songs(file), 0)
            assertTrue(Tones.waitFor { Player.playing.value && peaks().first in 11_000..12_500 }, "plain: ${peaks()}")
            AppSettings.updateEqualizer { it.copy(enabled = true, bassDb = 12f) }
            assertTrue(Tones.waitFor { peaks().first > 20_000 }, "bass raised: ${peaks()}")
            AppSettings.updateEqualizer { it.copy(bassDb = 0f, balance = -1f) }
            assertTrue(Tones.waitFor { peaks().let { (l, r) -> l in 11_000..12_500 && r == 0 } }, "all left: ${peaks()}")
            AppSettings.updateEqualizer { it.copy(balance = 0.5f) }
            assertTrue(Tones.waitFor { peaks().let { (l, r) -> abs(l - 6_000) < 500 && r in 11_000..12_500 } }, "right: ${peaks()}")
            AppSettings.updateEqualizer { it.copy(enabled = false) }
            assertTrue(Tones.waitFor { peaks().let { (l, r) -> l in 11_000..12_500 && r in 11_000..12_500 } }, "off: ${peaks()}")
        }
    }

    @Test
    fun `preload resolves the next catalogue song's stream while the current one plays, and only when on`() {
        StandIn.start()
        // The stand-in makes its tones first, outside the player: in one process its encoder
        // would wait on the FFmpeg lock that the opening engine holds.
        val (off, on) = listOf("stubSong003", "stubSong004", "stubSong011", "stubSong012").map { Song(it, it, "Stand-in") }
            .onEach { runBlocking { Streams.resolve(it.videoId, kind = Streams.Kind.OPUS) } }.chunked(2)
        // The stand-in's 4 s tones at the real clock, so the first song is still playing when looked at.
        System.setProperty("klang.sound.speed", "1")
        for (queue in listOf(off, on)) try {
            AppSettings.updatePlayback { it.copy(preloadUpcoming = queue == on) }
            Streams.forget(queue[1].videoId)
            Player.playAll(queue, 0)
            assertTrue(Tones.waitFor { Player.playing.value })
            if (queue == on) assertTrue(Tones.waitFor { Streams.known(queue[1].videoId, Streams.Kind.OPUS) != null })
            else {
                Thread.sleep(1_000)
                assertNull(Streams.known(queue[1].videoId, Streams.Kind.OPUS))
            }
            assertEquals(queue[0], PlayQueue.current?.song)
        } finally {
            System.setProperty("klang.sound.speed", "4")
        }
    }
}
