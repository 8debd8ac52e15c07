/*
 * Calls the song and card menu actions directly on shared state (PlayQueue, LibraryStore,
 * DesktopDownloads, SongMenus, Toasts) and checks what each action leaves behind. Tests that touch
 * the queue or a playlist reset the queue or delete the playlist at the end. The Start radio test
 * composes SongMenuHost and opens the menu through SongMenus.show. It then finds the entry in the
 * semantics tree, calls its click action, and waits for the queue to grow.
 */
@file:OptIn(InternalComposeUiApi::class)

package com.drameto.desktop.ui

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.drameto.data.innertube.StandIn
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.Player
import com.drameto.desktop.Tones
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.Song
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.desktop.downloads.DesktopDownloads
import com.drameto.desktop.play.PlayQueue
import androidx.compose.ui.geometry.Offset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.awaitCancellation

/** The menus' actions: dislike and the download label in the song menu, card and episode menus, Undo. */
class SongMenuActionsTest {
    private fun song(id: String) = Song(id, "Song $id", "Artist")

    @Test
    fun `dislike marks the song and drops it from the queue`() {
        PlayQueue.reset()
        PlayQueue.play(listOf(song("aaaaaaaaaa1"), song("aaaaaaaaaa2")), 0, null)
        // Disliking the second song marks it in LibraryStore and removes it from the queue,
        // leaving only the first.
        SongActions.dislike(song("aaaaaaaaaa2"))
        assertTrue(LibraryStore.isDisliked("aaaaaaaaaa2"))
        assertEquals(listOf("aaaaaaaaaa1"), PlayQueue.entries.value.map { it.song.videoId })
        PlayQueue.reset()
    }

    @Test
    fun `a song still downloading offers to remove the download, not to start it`() {
        // The fetcher suspends until it is cancelled, so a started download stays in progress for
        // the rest of the test.
        DesktopDownloads.fetcher = { _, _ -> awaitCancellation() }
        val s = song("dddddddddd1")
        assertEquals("Download", downloadLabel(listOf(s)))
        SongActions.toggleDownload(listOf(s))
        assertEquals("Remove download", downloadLabel(listOf(s)))
        // The second toggle removes the download still in progress, and the label goes back to
        // Download.
        SongActions.toggleDownload(listOf(s))
        assertEquals("Download", downloadLabel(listOf(s)))
    }

    @Test
    fun `an album card's menu opens its page with its link, an episode row's menu is the song menu`() {
        var opened = 0
        // Both onOpen and the Open menu item increase opened, so the count shows how many of them
        // ran.
        val card = Card("MPREb_card1", "Glass Harbour", "Album", null, onOpen = { opened++ }, menu = listOf("Open" to { opened++ }))
        // Fills SongMenus.open with the card's title as from and a browse link built from the
        // card's id.
        showCardMenu(card, Offset(10f, 20f))
        val open = SongMenus.open.value!!
        assertEquals("Glass Harbour", open.from)
        assertEquals("https://music.youtube.com/browse/MPREb_card1", open.link)
        // Runs the menu's Open entry. opened ends at 1, so showing the menu did not call onOpen.
        open.extra.single { it.first == "Open" }.second()
        assertEquals(1, opened)

        // Builds the opener from the episode and calls it with a position. It opens the ordinary
        // song menu with the episode as its only song.
        EpisodeMenuOpener(PodcastEpisode("epMenu0001x", "An episode", "A show"))(Offset(5f, 5f))
        assertEquals(listOf("epMenu0001x"), SongMenus.open.value!!.songs.map { it.videoId })
        // Closes the menu so later tests start with none open.
        SongMenus.close()
    }

    @Test
    fun `removing a song from a playlist can be undone in place`() {
        // createPlaylist takes the first song and returns the new playlist's id.
        val id = LibraryStore.createPlaylist("Undo list", song("uuuuuuuuuu1"))
        LibraryStore.addAllToPlaylist(id, listOf(song("uuuuuuuuuu2"), song("uuuuuuuuuu3")))
        SongActions.removeFromPlaylist(id, song("uuuuuuuuuu2"))
        assertEquals(listOf("uuuuuuuuuu1", "uuuuuuuuuu3"), LibraryStore.playlist(id)!!.songs.map { it.videoId })
        // The removal leaves a toast whose undo puts song 2 back where it was, between 1 and 3.
        Toasts.shown.value!!.undo!!()
        assertEquals(listOf("uuuuuuuuuu1", "uuuuuuuuuu2", "uuuuuuuuuu3"), LibraryStore.playlist(id)!!.songs.map { it.videoId })
        LibraryStore.deletePlaylist(id)
    }

    @Test
    fun `Start radio in the song menu queues the song's radio though the menu closes first`() {
        StandIn.start()
        Tones.out
        PlayQueue.reset()
        // Autoplay is off, so the queue can only grow through the radio action.
        AppSettings.updatePlayback { it.copy(autoplay = false) }
        val seed = Song("stubSong010", "Paper Kites", "Kito Marlow")
        val scene = ImageComposeScene(800, 900) { SongMenuHost() }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        try {
            // The menu is shown before the first render, so that render composes it already open.
            SongMenus.show(listOf(seed), Offset(10f, 10f))
            scene.render()
            val entry = scene.semanticsOwners.flatMap { all(it.rootSemanticsNode) }
                .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Start radio" } == true }
            entry.config[SemanticsActions.OnClick].action!!()
            // Each poll renders the scene so work driven by composition keeps running. If the
            // queue never grows past one entry, the message shows the queue.
            assertTrue(Tones.waitFor { scene.render(); PlayQueue.entries.value.size > 1 }, "${PlayQueue.entries.value.map { it.song.videoId }}")
            // The seed song stays first, with its radio queued after it.
            assertEquals(seed.videoId, PlayQueue.entries.value.first().song.videoId)
        } finally {
            scene.close()
            Player.pauseAll()
            PlayQueue.reset()
        }
    }
}
