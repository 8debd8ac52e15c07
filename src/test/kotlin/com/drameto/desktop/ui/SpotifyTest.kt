/*
 * Runs the desktop Spotify features end to end against a local Spotify server and catalogue:
 * importing a playlist or album, syncing likes, finding a Canvas video and playing it, syncing the
 * library, and disconnecting. setUp starts both servers and sends Spotify calls to the local one
 * through the klang.spotify.host property. It then registers the services in a new temp folder
 * with no cipher and restores the linked slot from a cookie value. tearDown disconnects, stops the
 * server and clears the property. The tests share the DesktopServices, LibraryStore, SpotifySync
 * and Player singletons, so each one finds its own items by id.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.ImageComposeScene
import com.drameto.data.innertube.StandIn
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.data.spotify.SpotifySync
import com.drameto.data.spotify.SpotifyWebPlayer
import com.drameto.data.sync.VaultCipher
import com.drameto.desktop.Player
import com.drameto.desktop.Tones
import com.drameto.desktop.account.AccountPages
import com.drameto.desktop.account.DesktopServices
import com.drameto.desktop.play.PlayQueue
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import stubs.catalogue.Catalogue
import stubs.catalogue.Media
import stubs.spotify.SpotifyServer

/** Spotify linked on the phone (the "spotify" slot), against the Spotify and catalogue stand-ins. */
class SpotifyTest {
    /**
     * A new server is made for each test. Its liked and playlists lists show what the app has
     * sent, and the sync test edits them.
     */
    private lateinit var spotify: SpotifyServer

    @BeforeTest
    fun setUp() {
        StandIn.start()
        spotify = SpotifyServer.start()
        // The property is set before any Spotify call in a test, so every request reaches the
        // local server.
        System.setProperty("klang.spotify.host", spotify.base)
        DesktopServices.register(Files.createTempDirectory("klang-spotify").toFile(), VaultCipher.None)
        DesktopServices.spotify.slot.restore(JsonPrimitive("sp_dc=klang"))
        // As desktop main joins the session.
        SpotifyWebPlayer.account = { spotifyCookie() }
    }

    @AfterTest
    fun tearDown() {
        DesktopServices.disconnectSpotify()
        spotify.close()
        System.clearProperty("klang.spotify.host")
    }

    /**
     * The length is given as "m:ss" text, for example "3:07".
     */
    private fun song(id: String, title: String, artist: String, length: String) = Song(id, title, artist, durationText = length)

    @Test
    fun `a playlist or album link becomes a playlist of its songs found on YouTube Music, and a track link or plain text is refused`() = runBlocking {
        val importer = SpotifyImport()
        // A trailing ?si= query is accepted. One track is not found and is reported as "title –
        // artist". The four that are found make the new playlist in the listed order, under the
        // Spotify playlist's name.
        val list = importer.import("https://open.spotify.com/playlist/spNightHarbour?si=x")
        assertEquals(listOf("Harbour Static – Quiet Engine"), list.missed)
        assertEquals(listOf("stubSong001", "stubSong004", "stubSong005", "stubSong002"),
            LibraryStore.playlists.value.first { it.id == list.playlistId }.songs.map { it.videoId })
        assertEquals("Night Harbour", LibraryStore.playlists.value.first { it.id == list.playlistId }.name)

        // The spotify:album: URI form is accepted as well as a web link. done counts the songs
        // added, three for this album.
        val album = importer.import("spotify:album:spMPREbstubColdSignal")
        assertEquals("Cold Signal", LibraryStore.playlists.value.first { it.id == album.playlistId }.name)
        assertEquals(3, album.done)

        // A track link and free text get the same refusal, so only playlist and album links are
        // imported.
        for (refused in listOf("https://open.spotify.com/track/spstubSong001", "Glass Harbour by Aria Vale")) {
            assertEquals("That isn't a link to a Spotify playlist or album.", importer.import(refused).error)
        }
    }

    @Test
    fun `liking a song saves it on Spotify and unliking takes it off`() = runBlocking {
        val tidewater = song("stubSong002", "Tidewater", "Aria Vale", "3:07")
        LibraryStore.setLiked(tidewater, true)
        // The like reaches Spotify in the background. The test therefore polls the server every 50
        // ms for up to 10 s, first for the song to appear and then for it to be gone.
        withTimeout(10_000) { while (spotify.liked.none { it.id == "spstubSong002" }) delay(50) }
        LibraryStore.setLiked(tidewater, false)
        withTimeout(10_000) { while (spotify.liked.any { it.id == "spstubSong002" }) delay(50) }
    }

    @Test
    fun `a playing song with a Canvas gets its video by the player's length, which plays, and a song without has none`() = runBlocking {
        // A song with no Canvas gives null. 189_000 ms is its length of 3:09, that is 3 × 60 + 9 =
        // 189 s.
        assertNull(SpotifyWebPlayer.canvasFor(song("stubSong009", "Sun Bureau", "Kito Marlow", "3:09"), 189_000, spotifyCookie()!!))
        // Tidewater's stand-in media runs its whole 3:07; in one process its files are made before the player asks.
        val track = Catalogue.track("stubSong002")!!
        (Media.Format.entries - Media.Format.VIDEO_HI).forEach { Media.bytes(track, it) }
        Tones.out
        PlayQueue.reset()
        // With automix, crossfade and autoplay off, only Tidewater plays, so the length the player
        // reports is Tidewater's own.
        AppSettings.updatePlayback { it.copy(automix = false, crossfadeSeconds = 0, autoplay = false) }
        val tidewater = song("stubSong002", "Tidewater", "Aria Vale", "3:07")
        var url: String? = null
        // Now playing and full screen ask for the Canvas as this does, with the length the player reads.
        val scene = ImageComposeScene(100, 100) { url = rememberCanvasUrl(tidewater) }
        try {
            Player.playAll(listOf(tidewater), 0)
            // Each render recomposes. Playback gets up to 60 s to report a length and for the
            // Canvas url to arrive.
            withTimeout(60_000) { while (url == null) { scene.render(); delay(100) } }
        } finally {
            // These run even after a timeout, so later tests find an empty queue and nothing
            // playing.
            scene.close()
            Player.pauseAll()
            PlayQueue.reset()
        }
        // A url alone is not enough: the video must reach Playing within 20 s and give a frame
        // with a width above 0.
        val player = CanvasPlayer(url!!).apply { start() }
        try {
            withTimeout(20_000) { while (player.state.value != CanvasPlayer.State.Playing) delay(50) }
            assertTrue(player.frame.value!!.width > 0)
        } finally {
            player.dispose()
        }
    }

    @Test
    fun `the library sync fills Library, refreshes a list that changed and drops one that went`() = runBlocking {
        // The loop waits until lastSynced has changed as well as until running is false, because a
        // forced sync may not have started yet when running is first read.
        suspend fun sync() {
            val before = SpotifySync.status.value.lastSynced
            SpotifySync.sync(spotifyCookie()!!, force = true)
            withTimeout(30_000) { while (SpotifySync.status.value.running || SpotifySync.status.value.lastSynced == before) delay(50) }
            assertNull(SpotifySync.status.value.error)
        }
        // Library copies are found by their Spotify id. "liked" is the id of the liked-songs copy.
        fun copy(id: String) = LibraryStore.playlists.value.firstOrNull { it.spotifyId == id }

        sync()
        assertEquals(listOf("stubSong009", "stubSong006"), copy("liked")!!.songs.map { it.videoId })
        assertEquals(listOf("stubSong006", "stubSong007", "stubSong008", "stubSong010"), copy("spNorthernRun")!!.songs.map { it.videoId })
        val northern = spotify.playlists.first { it.id == "spNorthernRun" }
        // The copy keeps the playlist's revision.
        assertEquals(northern.revision, copy("spNorthernRun")!!.spotifyRevision)

        // Cutting the list to two tracks makes the next sync replace the copy's songs, and the
        // copy takes the server's revision read after the change.
        northern.tracks = northern.tracks.take(2)
        sync()
        assertEquals(listOf("stubSong006", "stubSong007"), copy("spNorthernRun")!!.songs.map { it.videoId })
        assertEquals(northern.revision, copy("spNorthernRun")!!.spotifyRevision)

        // A playlist that is gone from the server loses its library copy on the next sync.
        spotify.playlists.remove(northern)
        sync()
        assertNull(copy("spNorthernRun"))
    }

    @Test
    fun `disconnecting Spotify signs it out here, and the import asks to link it first`() = runBlocking {
        // After the disconnect the account card shows Spotify as not linked, and even a valid
        // playlist link is refused until Spotify is linked again.
        DesktopServices.disconnectSpotify()
        assertFalse(AccountPages.serviceCards().first { it.key == "spotify" }.connected)
        assertEquals("Link Spotify first.", SpotifyImport().import("https://open.spotify.com/playlist/spNightHarbour").error)
    }
}
