/*
 * Checks how sound and playback settings change what the player sends out, by reading back the
 * newest output recording Tones keeps. setUp gives every test the same state as the player tests:
 * storage under Tones.dir, a paused player, empty queue and history, automix, crossfade and
 * autoplay off, and full volume. tearDown resets the equalizer and the sync rate and sets
 * klang.sound.speed back to 4, since some tests switch it to 1. The equalizer, episode-speed and
 * sync-rate tests each loop over a WAV and a FLAC, so both engines are covered.
 */
package com.drameto.desktop

import com.drameto.data.history.History
import com.drameto.data.innertube.StandIn
import com.drameto.data.model.Song
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.AudioQuality
import com.drameto.data.settings.EqualizerSettings
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import com.drameto.desktop.play.PlayQueue
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** The sound and playback settings as the player reads them, on local tones and the stand-in sound card. */
class SoundSettingsTest {
    @BeforeTest
    fun setUp() {
        // Touched so the Tones object is initialized before Tones.dir is read below.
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
        Player.setSyncRate(1f)
        Player.pauseAll()
        // Puts klang.sound.speed back to 4 after the tests that set it to 1.
        System.setProperty("klang.sound.speed", "4")
    }

    /** The largest left and right samples among the last frames the sound card received. */
    private fun peaks(frames: Int = 2_000): Pair<Int, Int> {
        // The whole newest file is read on every call, so each poll inside waitFor reads it again.
        val bytes = Tones.newest().readBytes()
        val peak = IntArray(2)
        // Starts frames × 4 bytes from the end, four bytes to a stereo frame, but never before
        // byte 44; frames = 2 000 reads the last 8 000 bytes.
        var i = maxOf(44, bytes.size - frames * 4)
        while (i + 3 < bytes.size) {
            for (c in 0..1) {
                // Little-endian 16-bit: the low byte is masked to 0..255 and the high byte shifted
                // up. toShort restores the sign, so bytes 0x00, 0x80 give -32768, and abs gives
                // 32768.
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
            // Unprocessed, the left peak sits between 11 000 and 12 500.
            assertTrue(Tones.waitFor { Player.playing.value && peaks().first in 11_000..12_500 }, "plain: ${peaks()}")
            AppSettings.updateEqualizer { it.copy(enabled = true, bassDb = 12f) }
            // With the equalizer on and bass at 12 dB, the left peak must pass 20 000.
            assertTrue(Tones.waitFor { peaks().first > 20_000 }, "bass raised: ${peaks()}")
            AppSettings.updateEqualizer { it.copy(bassDb = 0f, balance = -1f) }
            // Balance -1 silences the right side entirely and leaves the left at the plain level.
            assertTrue(Tones.waitFor { peaks().let { (l, r) -> l in 11_000..12_500 && r == 0 } }, "all left: ${peaks()}")
            AppSettings.updateEqualizer { it.copy(balance = 0.5f) }
            // Balance 0.5 keeps the right at the plain level and halves the left to about 6 000,
            // within 500.
            assertTrue(Tones.waitFor { peaks().let { (l, r) -> abs(l - 6_000) < 500 && r in 11_000..12_500 } }, "right: ${peaks()}")
            AppSettings.updateEqualizer { it.copy(enabled = false) }
            // Disabling the equalizer restores both sides to plain even though balance 0.5 is
            // still stored.
            assertTrue(Tones.waitFor { peaks().let { (l, r) -> l in 11_000..12_500 && r in 11_000..12_500 } }, "off: ${peaks()}")
        }
    }

    @Test
    fun `an episode plays at its chosen speed through both engines, its position in the episode's time`() {
        // The real clock, so the position is seen near the end.
        System.setProperty("klang.sound.speed", "1")
        // The 2× episode speed is set once for both files; each song goes through
        // Podcasts.starting before playAll.
        Player.chooseEpisodeSpeed(2f)
        for (file in listOf(Tones.wav("episode", 4.0), Tones.flac("episodeflac", 4.0))) {
            val song = Tones.songs(file)[0]
            Podcasts.starting(PodcastEpisode(song.videoId, song.title, "Show"))
            Player.playAll(listOf(song), 0)
            // The position counts in the episode's own time, so it passes 3 500 ms of the 4 s
            // file.
            assertTrue(Tones.waitFor { Player.positionMs() > 3_500 }, "position ${Player.positionMs()}")
            assertTrue(Tones.waitFor { !Player.playing.value })
            // Bytes after the first 44, at 4 per frame and 44 100 frames a second: 4 s at 2×
            // should give about 2 s, so 1.7 to 2.3 s passes.
            val seconds = (Tones.newest().length() - 44) / 4 / 44_100.0
            assertTrue(seconds in 1.7..2.3, "$seconds s of sound for 4 s at 2×")
        }
    }

    @Test
    fun `a Together room's sync rate plays a song faster in its own time through both engines, going on without a seek or a gap`() {
        // The real clock, so the position is seen near the end.
        System.setProperty("klang.sound.speed", "1")
        for (file in listOf(Tones.wav("sync", 10.0), Tones.flac("syncflac", 10.0))) {
            Player.playAll(Tones.songs(file), 0)
            assertTrue(Tones.waitFor { Player.positionMs() > 1_000 })
            // The half second the line holds still plays at 1×.
            val from = (Player.positionMs() + 500) / 1000.0
            Player.setSyncRate(1.05f)
            var last = 0L
            // While waiting up to 20 s for playback to stop, last keeps the highest position seen.
            assertTrue(Tones.waitFor(20_000) { last = maxOf(last, Player.positionMs()); !Player.playing.value })
            Player.setSyncRate(1f)
            assertTrue(last > 9_800, "position $last at the end")
            val pcm = Tones.newest().readBytes()
            // Expected length is the part before from at 1× plus the rest sped up. With from at
            // 1.7, that is 1.7 + 8.3 / 1.05 ≈ 9.6 s, and the measurement may fall 0.2 s short or
            // run 0.1 s over.
            val seconds = (pcm.size - 44) / 4 / 44_100.0
            // atempo keeps back a few tens of ms; a seek would have written the half second the line held again.
            assertTrue(seconds - (from + (10 - from) / 1.05) in -0.2..0.1, "$seconds s of sound from ${from}s on at 1.05×")
            // Every 10 ms of it holds the tone: no silence, no gap.
            val quiet = (44 until pcm.size - 1_764 step 1_764).count { w ->
                (w until w + 1_764 step 2).maxOf { abs(((pcm[it].toInt() and 0xFF) or (pcm[it + 1].toInt() shl 8)).toShort().toInt()) } < 6_000
            }
            // Each window is 1 764 bytes, that is 441 frames of 4 bytes or 10 ms at 44 100 a
            // second. A window counts as quiet when its loudest sample on either side is under 6
            // 000.
            assertEquals(0, quiet, "quiet stretches")
        }
    }

    @Test
    fun `preload resolves the next catalogue song's stream while the current one plays, and only when on`() {
        // StandIn must be running before the stubSong ids are resolved below.
        StandIn.start()
        // The stand-in makes its tones first, outside the player: in one process its encoder
        // would wait on the FFmpeg lock that the opening engine holds.
        val (off, on) = listOf("stubSong008", "stubSong004", "stubSong011", "stubSong012").map { Song(it, it, "Stand-in") }
            .onEach { runBlocking { Streams.resolve(it.videoId, kind = Streams.Kind.OPUS) } }.chunked(2)
        // The stand-in's 4 s tones at the real clock, so the first song is still playing when looked at.
        System.setProperty("klang.sound.speed", "1")
        // off holds stubSong008 and stubSong004, on holds stubSong011 and stubSong012; the loop
        // runs with preload off first, then on.
        for (queue in listOf(off, on)) {
            AppSettings.updatePlayback { it.copy(preloadUpcoming = queue == on) }
            // The second song's stream is forgotten first, so finding it known later can only come
            // from preload.
            Streams.forget(queue[1].videoId)
            Player.playAll(queue, 0)
            assertTrue(Tones.waitFor { Player.playing.value })
            if (queue == on) assertTrue(Tones.waitFor { Streams.known(queue[1].videoId, Streams.Kind.OPUS) != null })
            else {
                // With preload off, a full second of playback must leave the next song unresolved.
                Thread.sleep(1_000)
                assertNull(Streams.known(queue[1].videoId, Streams.Kind.OPUS))
            }
            // Either way the first song must still be current, so any resolve happened while it
            // played.
            assertEquals(queue[0], PlayQueue.current?.song)
        }
    }

    @Test
    fun `at Normal the add-ons' copies are taken only while "Lossless at other quality levels" is on, at Lossless always`() {
        StandIn.start()
        val song = Song("stubSong005", "Fifth", "Stand-in", durationText = "0:04")
        runBlocking { Streams.resolve(song.videoId, kind = Streams.Kind.OPUS) }
        val tone = Tones.wav("saavn", 4.0).readBytes()
        // Counts requests to /api.php, so the pass at Normal without lossless can prove no search
        // was made.
        val searches = AtomicInteger()
        // A JioSaavn answer local to this test: the song asked for, its media on the same server.
        val saavn = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/api.php") { x ->
                searches.incrementAndGet()
                val q = x.requestURI.query.split('&').first { it.startsWith("q=") }.removePrefix("q=")
                // The media URL points back at this server's own port, whose /media/ handler
                // serves the 4 s WAV bytes.
                val info = JSONObject().put("duration", "4").put("media_url", "http://127.0.0.1:${address.port}/media/1_96.mp4")
                    .put("artistMap", JSONObject().put("primary_artists", JSONArray().put(JSONObject().put("name", "Stand-in"))))
                val body = JSONObject().put("results", JSONArray().put(JSONObject().put("id", "1")
                    .put("title", q.removeSuffix(" Stand-in")).put("more_info", info))).toString().toByteArray()
                x.sendResponseHeaders(200, body.size.toLong())
                x.responseBody.use { it.write(body) }
            }
            createContext("/media/") { x -> x.sendResponseHeaders(200, tone.size.toLong()); x.responseBody.use { it.write(tone) } }
            start()
        }
        // klang.jiosaavn.host points the add-on at this local server.
        System.setProperty("klang.jiosaavn.host", "http://127.0.0.1:${saavn.address.port}")
        System.setProperty("klang.sound.speed", "1")
        Addons.useFile(File(Tones.dir, "sources.json"))
        Addons.setJioSaavn(true)
        try {
            // Three passes: NORMAL with lossless at other levels off, NORMAL with it on, and MAX
            // with it off.
            for ((quality, all) in listOf(AudioQuality.NORMAL to false, AudioQuality.NORMAL to true, AudioQuality.MAX to false)) {
                AppSettings.updatePlayback { it.copy(wifiQuality = quality) }
                DesktopPrefs.setLosslessAtOtherLevels(all)
                // upgrades and the search count are cleared every pass, so nothing from an earlier
                // pass carries over.
                Player.upgrades.clear()
                searches.set(0)
                Player.playAll(listOf(song), 0)
                // Only NORMAL without lossless must stay on YouTube Music with zero searches after
                // half a second; the other two must switch to JioSaavn while playing.
                if (quality == AudioQuality.NORMAL && !all) {
                    assertTrue(Tones.waitFor { Player.playing.value })
                    Thread.sleep(500)
                    assertEquals(0, searches.get())
                    assertEquals("YouTube Music", Player.quality.value?.source)
                } else assertTrue(Tones.waitFor { Player.quality.value?.source == "JioSaavn" && Player.playing.value }, "$quality")
            }
        } finally {
            // finally restores the add-on, the lossless preference, MAX quality and the host
            // property, and stops the server, even if a pass fails.
            Addons.setJioSaavn(false)
            DesktopPrefs.setLosslessAtOtherLevels(true)
            AppSettings.updatePlayback { it.copy(wifiQuality = AudioQuality.MAX) }
            System.clearProperty("klang.jiosaavn.host")
            saavn.stop(0)
        }
    }
}
