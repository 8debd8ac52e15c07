/*
 * Drives the desktop Player end to end on tone files made by Tones, and reads back what Tones
 * records as sound-card output to check levels and lengths. Every test starts from the same state
 * set in setUp: storage on VaultCipher.None, the player paused, queue and history emptied,
 * automix, crossfade and autoplay off, and full volume. tearDown clears the sleep timer and
 * pauses. Most checks poll with Tones.waitFor, because the state they look for is only reached
 * some time after the call. The tests cover play controls, resume points, queue moves, repeat,
 * shuffle, history, the sleep timer, crossfade, loudness gain, saved queues and FLAC spool
 * cleanup.
 */
package com.drameto.desktop

import android.content.Context
import com.drameto.data.history.History
import com.drameto.data.library.SongRef
import com.drameto.data.innertube.StandIn
import com.drameto.data.model.Song
import com.drameto.data.library.ResumePoints
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.settings.AppSettings
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import com.drameto.desktop.play.PlayQueue
import com.drameto.desktop.play.QueueMemory
import com.drameto.desktop.ui.playEpisodes
import com.drameto.playback.QueueStore
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The player's jobs, on local tones, with the stand-in sound card writing what it plays. */
class PlayerTest {
    @BeforeTest
    fun setUp() {
        // Touching Tones.out initializes the Tones object before Tones.dir is used below; the
        // value itself is dropped.
        Tones.out
        // StorageKey is forgotten and reopened under Tones.dir, so every test starts on the same
        // storage instead of what an earlier test left.
        StorageKey.forgetForTests()
        StorageKey.init(File(Tones.dir, "app"), VaultCipher.None)
        Player.pauseAll()
        PlayQueue.reset()
        History.resetForTest()
        // With automix, crossfade and autoplay off, the queue only moves on its own as each test
        // sets it; the crossfade tests turn crossfadeSeconds back on themselves.
        AppSettings.updatePlayback { it.copy(automix = false, crossfadeSeconds = 0, autoplay = false) }
        Player.setVolume(1.0)
    }

    @AfterTest
    fun tearDown() {
        // The sleep timer is cleared before pausing, so a timer left by the sleep tests cannot
        // pause the next test's playback.
        Player.setSleep(null)
        Player.pauseAll()
    }

    /**
     * The song of the queue's current entry, or null when the queue has none.
     */
    private fun current() = PlayQueue.current?.song

    @Test
    fun `a song plays, its decoded audio reaches the sound card and the position moves`() {
        val songs = Tones.songs(Tones.wav("play", 6.0))
        Player.playAll(songs, 0)
        assertTrue(Tones.waitFor { Player.playing.value && Player.positionMs() > 1_000 })
        assertEquals(songs[0], current())
        // A peak over 8 000 in the recorded output shows the tone really came out, not silence.
        assertTrue(Tones.waitFor(3_000) { Tones.lastPeak() > 8_000 }, "the tone came out")
        val (id, ms) = Player.durationOf.value
        assertEquals(songs[0].videoId, id)
        // The reported duration must match the 6 s file to within 100 ms either way.
        assertTrue(ms in 5_900..6_100)
    }

    @Test
    fun `a FLAC from this PC plays through the FLAC engine`() {
        val songs = Tones.songs(Tones.flac("lossless", 4.0))
        Player.playAll(songs, 0)
        assertTrue(Tones.waitFor { Player.playing.value && Player.positionMs() > 500 })
        // The !! fails the test if quality is still null while the FLAC plays.
        assertTrue(Player.quality.value!!.lossless)
        assertTrue(Tones.waitFor(3_000) { Tones.lastPeak() > 8_000 })
    }

    @Test
    fun `pause holds the place, play resumes, seek jumps and volume scales the sound`() {
        Player.playAll(Tones.songs(Tones.wav("controls", 20.0)), 0)
        assertTrue(Tones.waitFor { Player.playing.value })
        Player.toggle()
        assertFalse(Player.playing.value)
        val held = Player.positionMs()
        Thread.sleep(400)
        // Over 400 ms of waiting, the paused position may move less than 150 ms.
        assertTrue(Player.positionMs() - held < 150, "paused position stays")
        Player.toggle()
        assertTrue(Tones.waitFor { Player.playing.value && Player.positionMs() > held + 300 })
        Player.seekTo(12_000)
        // The window up to 14 s leaves room for playback to go on while the poll looks.
        assertTrue(Tones.waitFor { Player.positionMs() in 12_000..14_000 })
        Player.setVolume(0.0)
        // frames = 1 000 looks only at the newest output, so sound written before the volume
        // change does not count.
        assertTrue(Tones.waitFor(3_000) { Tones.lastPeak(frames = 1_000) == 0 }, "silent at volume 0")
        assertEquals(0.0, Player.volume.value)
    }

    @Test
    fun `a paused episode played again from its row goes on where it was left`() {
        val song = Tones.songs(Tones.wav("episode", 20.0))[0]
        // The episode reuses the tone's videoId, so playEpisodes plays the same file as an
        // episode.
        val episode = PodcastEpisode(song.videoId, "Part one", "Night Shift")
        playEpisodes(listOf(episode), 0)
        assertTrue(Tones.waitFor { Player.playing.value && Player.positionMs() > 3_000 })
        Player.toggle()
        val left = Player.positionMs()
        playEpisodes(listOf(episode), 0)
        assertTrue(Tones.waitFor { Player.playing.value })
        // Playing the same paused episode again must not restart from 0; it resumes at or after
        // the held position.
        assertTrue(Player.positionMs() >= left, "from ${Player.positionMs()}, left at $left")
    }

    @Test
    fun `a long recording opens where it was left`() {
        val song = Tones.songs(Tones.wav("long", 60.0))[0]
        // A 40 000 ms resume point is saved before playing, so the 60 s file must open between 40
        // and 45 s, not at 0.
        ResumePoints.save(song.videoId, 40_000, ResumePoints.LONG_MS)
        Player.playAll(listOf(song), 0)
        assertTrue(Tones.waitFor { Player.playing.value })
        assertTrue(Player.positionMs() in 40_000..45_000, "from ${Player.positionMs()}")
    }

    @Test
    fun `a list plays from the chosen song, and next, previous and a jump move through it`() {
        val songs = Tones.songs(Tones.wav("a", 8.0), Tones.wav("b", 8.0), Tones.wav("c", 8.0))
        // Index 1 starts the list at its second song.
        Player.playAll(songs, 1)
        assertEquals(songs[1], current())
        assertTrue(Tones.waitFor { Player.playing.value })
        Player.next()
        assertEquals(songs[2], current())
        assertTrue(Tones.waitFor { Player.playing.value })
        Player.previous()
        assertEquals(songs[1], current())
        // playEntry takes an entry's uid, not an index; entry 0's uid jumps back to the first
        // song.
        Player.playEntry(PlayQueue.entries.value[0].uid)
        assertEquals(songs[0], current())
        assertTrue(Tones.waitFor { Player.playing.value && Player.positionMs() > 200 })
    }

    @Test
    fun `previous passes a song that won't play and goes on backwards`() {
        val songs = Tones.songs(Tones.wav("before", 8.0), Tones.wav("gone", 8.0), Tones.wav("after", 8.0))
        // Deleting the middle file leaves its entry unplayable; previous from songs[2] must pass
        // it and reach songs[0] playing.
        File(Tones.dir, "music/gone.wav").delete()
        Player.playAll(songs, 2)
        assertTrue(Tones.waitFor { Player.playing.value })
        Player.previous()
        assertTrue(Tones.waitFor { current() == songs[0] && Player.playing.value })
    }

    @Test
    fun `a song that ends goes on to the next, and repeat one plays it again`() {
        val songs = Tones.songs(Tones.wav("short1", 1.5), Tones.wav("short2", 6.0))
        Player.playAll(songs, 0)
        // The 1.5 s song ends by itself, and the queue must move on to songs[1] and play it.
        assertTrue(Tones.waitFor { current() == songs[1] && Player.playing.value })
        Player.playAll(songs, 0)
        // Two cycleRepeat calls must land on Repeat.ONE, which the next line asserts.
        Player.cycleRepeat()
        Player.cycleRepeat()
        assertEquals(Player.Repeat.ONE, Player.repeat.value)
        // A rising generation shows another play began; with repeat one it must be songs[0] again
        // at index 0, not songs[1].
        val firstGen = Player.generation
        assertTrue(Tones.waitFor { Player.generation > firstGen })
        assertEquals(songs[0], current())
        assertEquals(0, Player.index.value)
    }

    @Test
    fun `shuffle keeps the current song and mixes the rest`() {
        // Eight tones, s0 to s7, each given 300.0 + it * 20 as its third argument.
        val songs = Tones.songs(*Array(8) { Tones.wav("s$it", 5.0, 300.0 + it * 20) })
        Player.playAll(songs, 0)
        Player.toggleShuffle()
        assertTrue(Player.shuffled.value)
        assertEquals(songs[0], current())
        // Shuffling must keep the same set of songs and the current song. Turning it off must
        // bring back the original order exactly.
        assertEquals(songs.toSet(), Player.queue.value.toSet())
        Player.toggleShuffle()
        assertEquals(songs, Player.queue.value)
    }

    @Test
    fun `a finished play is recorded in history with the time listened`() {
        val songs = Tones.songs(Tones.wav("history", 2.0))
        Player.playAll(songs, 0)
        // The 2 s song plays out and must be recorded with at least 1 500 ms listened; with
        // autoplay off, nothing plays after it.
        assertTrue(Tones.waitFor { History.records.value.any { it.videoId == songs[0].videoId && it.listenedMs >= 1_500 } })
        assertFalse(Player.playing.value)
    }

    @Test
    fun `the sleep timer fades the sound out and pauses`() {
        Player.playAll(Tones.songs(Tones.wav("sleep", 60.0)), 0)
        assertTrue(Tones.waitFor { Player.playing.value })
        // Sleep.In gets 6 000 ms and an end 6 s from now; within 7 s the fade factor must drop
        // below 1.
        Player.setSleep(Player.Sleep.In(6_000, System.currentTimeMillis() + 6_000))
        assertTrue(Tones.waitFor(7_000) { Player.fade < 1.0 })
        assertTrue(Tones.waitFor { !Player.playing.value })
        // After the pause, fade returns to 1.0 and _sleep to null, so the next play is neither
        // faded nor timed.
        assertTrue(Tones.waitFor { Player.fade == 1.0 && Player._sleep.value == null })
    }

    @Test
    fun `after the sleep timer's end of song, play plays the next song`() {
        val songs = Tones.songs(Tones.wav("end1", 2.0), Tones.wav("end2", 8.0))
        Player.playAll(songs, 0)
        // EndOfSong lets the 2 s song finish. The queue moves to songs[1] but wantsToPlay stays
        // false, and toggle must then play songs[1] rather than anything else.
        Player.setSleep(Player.Sleep.EndOfSong)
        assertTrue(Tones.waitFor { current() == songs[1] })
        assertFalse(Player.wantsToPlay)
        Player.toggle()
        assertTrue(Tones.waitFor { Player.playing.value && Player.positionMs() > 500 })
        assertEquals(songs[1], current())
    }

    @Test
    fun `a crossfade blends into the next song, and ends when the first one's sound runs out`() {
        AppSettings.updatePlayback { it.copy(crossfadeSeconds = 3) }
        // The first file's header gives 20 s, but its sound ends at 18.5 s, halfway through the blend.
        val songs = Tones.songs(Tones.flac("mix1", 18.5, 330.0, says = 20.0), Tones.wav("mix2", 20.0, 550.0))
        // While mixOut is non-null the first song is still blending out, yet current already
        // points at songs[1].
        Player.playAll(songs, 0)
        assertTrue(Tones.waitFor { Player.mixOut != null })
        assertEquals(songs[1], current())
        // The blend must end even though the first file's sound stops early, leaving the mixer
        // inactive.
        assertTrue(Tones.waitFor { Player.mixOut == null && !Player.mixer.active })
        // A peak over 11 000 shows the second song alone at full level once the blend is gone.
        assertTrue(Tones.waitFor { Tones.lastPeak() > 11_000 }, "the second song at full level")
        assertTrue(Player.playing.value)
    }

    @Test
    fun `a catalogue stream mixed in plays at its own loudness gain`() {
        StandIn.start()
        AppSettings.updatePlayback { it.copy(crossfadeSeconds = 3, loudnessNormalization = true) }
        // The stand-in makes its tones before the player opens them (one FFmpeg lock in a process).
        val songs = listOf("stubSong004", "stubSong005").map { Song(it, it, "Stand-in") }
            .onEach { runBlocking { Streams.resolve(it.videoId, kind = Streams.Kind.OPUS) } }
        Player.playAll(songs, 0)
        assertTrue(Tones.waitFor { Player.mixOut != null })
        assertEquals(songs[1], current())
        // After the mix, loudnessGainDb must differ from 0.0, showing the stream's own gain was
        // applied with loudnessNormalization on.
        assertTrue(Tones.waitFor { !Player.mixer.active && Player.loudnessGainDb != 0.0 })
    }

    @Test
    fun `the queue and position come back after a restart`() {
        // A fresh Context under a folder named by nanoTime, so QueueStore starts with no queue
        // saved by earlier runs.
        QueueStore.init(Context(File(Tones.dir, "app-${System.nanoTime()}")))
        val songs = Tones.songs(Tones.wav("keep1", 20.0), Tones.wav("keep2", 20.0))
        Player.playAll(songs, 1)
        assertTrue(Tones.waitFor { Player.playing.value })
        Player.seekTo(9_000)
        assertTrue(Tones.waitFor { Player.positionMs() >= 9_000 })
        Player.pauseAll()
        // settlePlay then savePlace store the paused queue, index 1 and the 9 s position before
        // the restart is mimicked.
        Player.settlePlay()
        Player.savePlace()
        // A new start: an empty queue, nothing open.
        PlayQueue.reset()
        // The player's queue is emptied, so the values checked after QueueMemory.start() can only
        // come from the saved place.
        Player.replacePausedQueue(emptyList(), null, 0, 0, false, Player.Repeat.OFF, true)
        assertNotEquals(songs, Player.queue.value)
        QueueMemory.start()
        assertEquals(songs.map { it.videoId }, Player.queue.value.map { it.videoId })
        assertEquals(1, Player.index.value)
        // Up to 600 ms past 9 s is allowed, since the pause came only after the position had
        // reached 9 000.
        assertTrue(Player.positionMs() in 9_000..9_600)
        Player.toggle()
        assertTrue(Tones.waitFor { Player.playing.value && Player.positionMs() > 9_000 })
    }

    @Test
    fun `a long queue saved past its 200th song comes back on the same song`() {
        val ctx = Context(File(Tones.dir, "app-${System.nanoTime()}"))
        QueueStore.init(ctx)
        val refs = (0 until 300).map { SongRef("s$it", "Song $it", "Artist") }
        // Three hundred refs are saved at index 250, fifty past the 200th song.
        QueueStore.save(QueueStore.Saved(refs, index = 250, positionMs = 5_000))
        // A new start reads the queue back from its file.
        QueueStore.init(ctx)
        val back = QueueStore.load()!!
        // Whatever the store keeps on load, the loaded index must still point at s250, with at
        // least one song after it.
        assertEquals("s250", back.songs[back.index].videoId)
        assertTrue(back.index < back.songs.size - 1, "songs after the current one are kept")
        val shared = QueueStore.forAccount()!!
        // forAccount's copy must point at s250 too.
        assertEquals("s250", shared.songs[shared.index].videoId)
    }

    @Test
    fun `a FLAC played to its end leaves no spool file behind once it is disposed`() {
        val flac = Tones.flac("spool", 1.0)
        val tmp = File(System.getProperty("java.io.tmpdir"))
        // Spool files are matched by their klang- prefix and .spool suffix in the JVM temp folder.
        fun spools() = tmp.listFiles { f -> f.name.startsWith("klang-") && f.name.endsWith(".spool") }.orEmpty().toSet()
        // Other runs on this machine spool into the same folder: the engine's own spool is the one
        // new file when no other appeared while it started.
        while (true) {
            // before is taken anew on each pass, so files from other runs are never counted as
            // this engine's.
            val before = spools()
            val ended = CountDownLatch(1)
            // The fifth lambda counts down the latch, so ended.await returns once the engine
            // reaches the end of the 1 s FLAC.
            val engine = FlacEngine({ flac.inputStream() }, { 0L }, true, {}, { ended.countDown() }, {})
            val mine = spools() - before
            // Zero or several new spools means this engine's own cannot be told apart, so it is
            // disposed and the loop tries again.
            if (mine.size != 1) {
                engine.dispose()
                continue
            }
            assertTrue(ended.await(30, TimeUnit.SECONDS), "the FLAC played to its end")
            engine.dispose()
            // After dispose, the single spool found must be deleted; the loop returns only after
            // this check.
            assertTrue(Tones.waitFor { !mine.single().exists() }, "${mine.single()} is still there")
            return
        }
    }
}
