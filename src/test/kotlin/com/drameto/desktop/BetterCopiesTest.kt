package com.drameto.desktop

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.drameto.data.download.DownloadState
import com.drameto.data.download.Downloads
import com.drameto.data.innertube.StandIn
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.AudioQuality
import com.drameto.data.storage.StorageKey
import com.drameto.data.subsonic.Subsonic
import com.drameto.data.sync.VaultCipher
import com.drameto.desktop.downloads.DesktopDownloads
import com.drameto.desktop.play.PlayQueue
import com.drameto.desktop.ui.settings.addSource
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.addon.LosslessAddon
import stubs.catalogue.Catalogue
import stubs.catalogue.Media
import stubs.jiosaavn.JioSaavnServer
import stubs.subsonic.SubsonicServer

/** Other copies of a song, from the stand-ins on loopback: the music server (stubs/subsonic),
 *  JioSaavn (stubs/jiosaavn) and a lossless add-on (stubs/addon). */
class BetterCopiesTest {
    /**
     * A temporary folder per test for storage, sources and downloads, deleted in tearDown.
     */
    private lateinit var root: File

    companion object {
        /** Started once: it encodes its FLAC files when it starts. */
        val music by lazy { SubsonicServer.start(port = 0) }
        val addon by lazy { LosslessAddon.start(port = 0) }
        /**
         * The JioSaavn host property is set as the server starts, so it is in place before any
         * test uses saavn.
         */
        val saavn by lazy { JioSaavnServer.start(port = 0).also { System.setProperty("klang.jiosaavn.host", it.base) } }
    }

    /** The catalogue song as its search row lists it (title, artist, length). */
    private fun song(id: String) = Catalogue.track(id)!!.let { t ->
        Song(t.id, t.title, Catalogue.artist(t.artistId)!!.name, durationText = Catalogue.duration(t.seconds))
    }

    /** Makes the catalogue's streams and the FLAC of [id] first: the stand-ins encode under the
     *  lock the player's decoder holds, and the catalogue's tone is over in a second. */
    private fun streams(id: String) = Catalogue.track(id)!!.let { t ->
        Media.Format.entries.forEach { Media.bytes(t, it) }
        SubsonicServer.flac(t)
    }

    @BeforeTest
    fun setUp() {
        Tones.out
        StandIn.start()
        root = Files.createTempDirectory("klang-copies").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        Addons.useFile(File(root, "sources.json"))
        Subsonic.init(Context(root))
        ServerCopy.reset()
        Player.pauseAll()
        PlayQueue.reset()
        // Cleared so nothing recorded by an earlier test carries over.
        Player.upgrades.clear()
        // Each test starts with upgrade search on. Tests that need only the fallback turn it off.
        AppSettings.updatePlayback { it.copy(automix = false, crossfadeSeconds = 0, autoplay = false, qualityUpgrade = true) }
    }

    @AfterTest
    fun tearDown() {
        Player.pauseAll()
        Subsonic.disconnect()
        // The next tests find the sources and the search as a new user has them.
        Addons.useFile(File(root, "sources.json").also { it.delete() })
        // Puts qualityUpgrade back on for tests in other classes.
        AppSettings.updatePlayback { it.copy(qualityUpgrade = true) }
        root.deleteRecursively()
    }

    /** Waits until [id] plays from [source], past the first seconds. */
    private fun playsFrom(source: String, id: String) = assertTrue(Tones.waitFor(20_000) {
        // All three must hold at once: the song is current, quality names the source, and over 3 s
        // has played. A brief start on another source does not count.
        PlayQueue.current?.song?.videoId == id && Player.quality.value?.source == source && Player.positionMs() > 3_000
    }, "playing from $source: ${Player.quality.value} at ${Player.positionMs()}")

    @Test
    fun `a refused song plays on from the music server's copy`() {
        // No better-copy search while it starts: the copy comes from playElsewhere alone.
        AppSettings.updatePlayback { it.copy(qualityUpgrade = false) }
        // getOrThrow fails the test if the connection is refused.
        runBlocking { Subsonic.connect(music.url, "klang", "klang") }.getOrThrow()
        Player.playAll(listOf(song("stubSong013")), 0)
        // ServerCopy.PROVIDER is the source name quality reports for a music-server copy.
        playsFrom(ServerCopy.PROVIDER, "stubSong013")
        assertTrue(Player.playing.value)
    }

    @Test
    fun `a refused song whose row gives no length plays on from the music server's copy`() {
        AppSettings.updatePlayback { it.copy(qualityUpgrade = false) }
        runBlocking { Subsonic.connect(music.url, "klang", "klang") }.getOrThrow()
        // With durationText null, the music server's copy must still be found without the row's
        // length.
        Player.playAll(listOf(song("stubSong013").copy(durationText = null)), 0)
        playsFrom(ServerCopy.PROVIDER, "stubSong013")
    }

    @Test
    fun `a song whose row gives no length gets the add-on's FLAC`() {
        runBlocking { Addons.add(addon.url) }
        streams("stubSong007")
        Player.playAll(listOf(song("stubSong007").copy(durationText = null)), 0)
        playsFrom("Lossless stand-in", "stubSong007")
    }

    @Test
    fun `with JioSaavn on, a catalogue song switches to its JioSaavn copy and the caption says so`() {
        // Referencing saavn starts the server and sets its host property before anything plays.
        saavn
        val t = Catalogue.track("stubSong006")!!
        streams(t.id)
        // The 320 media is prepared first, and the request list later shows that this file was
        // fetched.
        JioSaavnServer.media(t, 320)
        Addons.setJioSaavn(true)
        Player.playAll(listOf(song(t.id)), 0)
        playsFrom("JioSaavn", t.id)
        assertEquals("JioSaavn \u00b7 AAC", com.drameto.desktop.play.qualityLabel(Player.quality.value))
        // Requests are recorded as paths, and startsWith accepts anything after the file name.
        assertTrue(saavn.requests.any { it.startsWith("/media/${t.id}_320.mp4") }, "${saavn.requests}")
    }

    @Test
    fun `an added source gives a song its verified FLAC, and an address that isn't an add-on is refused`() {
        // The same state holders the add-source form keeps. addSource reads and writes them
        // directly.
        val address = mutableStateOf(saavn.base)
        val adding = mutableStateOf(true)
        val problem = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        runBlocking { addSource(address, adding, problem, busy) }
        assertNotNull(problem.value, "not an add-on")
        // After a refusal the form stays open, is no longer busy, and no source exists.
        assertTrue(adding.value && !busy.value && Addons.sources.value.isEmpty())

        // Typing clears the problem, as the form's field does.
        address.value = addon.url
        problem.value = null
        runBlocking { addSource(address, adding, problem, busy) }
        assertNull(problem.value)
        assertEquals(listOf("Lossless stand-in"), Addons.sources.value.map { it.name })
        streams("stubSong009")
        Player.playAll(listOf(song("stubSong009")), 0)
        playsFrom("Lossless stand-in", "stubSong009")
        assertEquals("Lossless stand-in \u00b7 FLAC 16-bit / 44.1 kHz", com.drameto.desktop.play.qualityLabel(Player.quality.value))
    }

    @Test
    fun `with every source off, a refused song asks, and plays from the switched-off source when told`() {
        runBlocking { Addons.add(addon.url) }
        // The only source is switched off, so it may not be used without asking.
        Addons.setEnabled(Addons.sources.value.single().id, false)
        Player.playAll(listOf(song("stubSong013")), 0)
        // Player.asking is set once the refused song needs permission. It names the song's title
        // and the switched-off source.
        assertTrue(Tones.waitFor(20_000) { Player.asking.value != null }, "asked")
        val ask = Player.asking.value!!
        assertEquals("Borrowed Light" to "Lossless stand-in", ask.title to ask.source)
        // play clears the prompt at once and plays from that source.
        ask.play()
        assertNull(Player.asking.value)
        playsFrom("Lossless stand-in", "stubSong013")
    }

    @Test
    fun `a download at the highest quality takes the add-on's FLAC`() {
        runBlocking { Addons.add(addon.url) }
        // Prefs, download folder and download files all point into root, so nothing lands outside
        // the temp folder.
        DesktopPrefs.useFile(File(root, "desktop.properties"))
        DesktopPrefs.setDownloadLocation(File(root, "Music"))
        AppSettings.updateLibrary { it.copy(downloadQuality = AudioQuality.MAX) }
        DesktopDownloads.init(File(root, "files"))
        Downloads.enqueue(song("stubSong012"))
        // Waits for either end state, so a failure shows its error instead of a timeout.
        assertTrue(Tones.waitFor(30_000) { DesktopDownloads.entryNow("stubSong012")?.state in setOf(DownloadState.DONE, DownloadState.FAILED) })
        val done = DesktopDownloads.entryNow("stubSong012")!!
        assertEquals(DownloadState.DONE, done.state, done.error)
        // The flac extension shows the file came from the add-on's lossless copy.
        assertEquals("flac", File(done.path!!).extension)
        // Clears downloads so entries don't reach other tests.
        DesktopDownloads.removeEverything()
    }
}
