/*
 * Plays audiobooks from a local archive server through the steps the book page uses: load the
 * book, turn chapters into songs, resume from stored progress and play in a book context. setUp
 * points the archive host property at the server and reinitialises storage, audiobooks and
 * history. It also turns off automix, crossfade and autoplay. The tests cover progress brought by
 * sync, moving to the next chapter, resuming after a simulated restart, and the rendered book
 * page's play button. All of them share the Player and PlayQueue singletons.
 */
@file:OptIn(InternalComposeUiApi::class)

package com.drameto.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import android.content.Context
import com.drameto.data.audiobooks.Audiobooks
import com.drameto.data.audiobooks.Audiobooks.toSong
import com.drameto.data.history.History
import com.drameto.data.history.HistoryGroups
import com.drameto.data.settings.AppSettings
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import com.drameto.desktop.play.PlayContext
import com.drameto.desktop.play.PlayQueue
import com.drameto.desktop.ui.BookPage
import com.drameto.desktop.ui.LocalNav
import com.drameto.desktop.ui.Nav
import com.drameto.desktop.ui.Page
import com.drameto.desktop.ui.PageHead
import com.drameto.desktop.ui.bookResume
import com.drameto.desktop.ui.booksInProgress
import com.drameto.desktop.ui.page
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.archive.ArchiveServer

/** Audiobooks from the archive.org stand-in, opened and played as the book page does. */
class AudiobookTest {
    /**
     * All storage sits under this folder, so the restart test can reinitialise over the same
     * files.
     */
    private val root = File(Tones.dir, "books")
    private lateinit var archive: ArchiveServer
    private val id = "lighthouse_wren_point_1105_librivox"

    @BeforeTest
    fun setUp() {
        // Read only so Tones.out is set up before any playback.
        Tones.out
        // Port 0 lets the system pick a free port, and archive.base carries it into the host
        // property.
        archive = ArchiveServer.start(port = 0)
        System.setProperty("klang.archive.host", archive.base)
        // Storage is reset and initialised before Audiobooks.init, which is given the same root.
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        Audiobooks.init(Context(root))
        Player.pauseAll()
        PlayQueue.reset()
        History.resetForTest()
        AppSettings.updatePlayback { it.copy(automix = false, crossfadeSeconds = 0, autoplay = false) }
        Player.setVolume(1.0)
    }

    @AfterTest
    fun tearDown() {
        Player.pauseAll()
        archive.close()
        System.clearProperty("klang.archive.host")
    }

    /** The book page's load, songs and play context. */
    private fun open(bookId: String) = runBlocking { Audiobooks.book(bookId) }
    /**
     * Each chapter becomes a song tied to its book, as the book page plays them.
     */
    private fun songsOf(page: Audiobooks.BookPage) = page.chapters.map { it.toSong(page.book) }
    /**
     * The browseId "book:<id>" is what the play-button test expects in PlayQueue.context.
     */
    private fun contextOf(page: Audiobooks.BookPage) = PlayContext(page.book.title, "book:${page.book.id}", PlayContext.Kind.ALBUM)

    @Test
    fun `a book under way on the account opens from the Podcasts shelf, and from history once played`() {
        // The progress account sync brings from another device.
        val chapter2 = "book:$id/${id}_02_128kb.mp3"
        // Progress as sync would deliver it: chapter 2 at 20 000 ms, with title and author.
        Audiobooks.applyFromSync(mapOf(id to Audiobooks.Progress(id, chapter2, 20_000, System.currentTimeMillis(), "The Lighthouse at Wren Point", "Eleanor Marsh")), emptySet())
        // single() fails unless exactly one book is in progress.
        val card = booksInProgress(Audiobooks.progress.value).single()
        val page = open(card.bookId)
        assertEquals("The Lighthouse at Wren Point", page.book.title)
        assertEquals("Eleanor Marsh", page.book.author)
        assertEquals("0:01:45", page.book.runtime)
        assertEquals("A keeper's year on a rock in the northern sea.\nRead for LibriVox by volunteers & friends.", page.description)
        // One encode (128 kbps first), in track order.
        assertEquals(listOf(1, 2, 3), page.chapters.map { it.number })
        assertEquals(chapter2, page.chapters[1].id)
        assertEquals(40_000L, page.chapters[1].durationMs)

        // The book page's play button picks up in chapter 2, and History files the play under the book.
        val songs = songsOf(page)
        // bookResume finds the stored chapter's index in songs and returns the stored offset. For
        // chapter 2 at 20 000 ms that gives index 1 and 20 000.
        val (index, ms) = bookResume(songs, Audiobooks.progress.value[id])
        assertEquals(1 to 20_000L, index to ms)
        Player.playAllFrom(songs, index, ms, contextOf(page))
        // Chapters are spoken plays: the History page lists them with the songs.
        assertTrue(Tones.waitFor { History.podcastPlays.value.isNotEmpty() })
        // Records and podcast plays are merged before grouping. The first group of the first
        // section must link to the book page.
        val group = HistoryGroups.build(History.records.value + History.podcastPlays.value).first().groups.first()
        assertEquals(Page.Book(id), group.page())
    }

    @Test
    fun `a chapter plays, then the next`() {
        val page = open(id)
        val songs = songsOf(page)
        Player.playAll(songs, 0, contextOf(page))
        // A position over 500 ms shows playback is moving, not only started.
        assertTrue(Tones.waitFor { Player.playing.value && Player.positionMs() > 500 })
        assertEquals(songs[0].videoId, PlayQueue.current?.song?.videoId)
        // A peak above 4 000 within 3 s shows the chapter is actually heard.
        assertTrue(Tones.waitFor(3_000) { Tones.lastPeak() > 4_000 }, "the chapter came out")
        // Seeks far into the first chapter so the test need not wait for it to end. The next
        // chapter must then become current and play.
        Player.seekTo(28_500)
        assertTrue(Tones.waitFor(15_000) { PlayQueue.current?.song?.videoId == songs[1].videoId && Player.playing.value && Player.positionMs() > 300 })
    }

    @Test
    fun `after a restart the book picks up where it was left`() {
        val page = open(id)
        val songs = songsOf(page)
        Player.playAll(songs, 1, contextOf(page))
        assertTrue(Tones.waitFor { Player.playing.value })
        Player.seekTo(20_000)
        // Waiting past 21 000 ms makes the saved position lie after the seek target.
        assertTrue(Tones.waitFor { Player.positionMs() > 21_000 })
        // What quitting saves (saveStores), then a new start reading it back.
        Player.settlePlay()
        Player.pauseAll()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        Audiobooks.init(Context(root))

        val (index, ms) = bookResume(songs, Audiobooks.progress.value[id])
        assertEquals(1, index)
        // The range allows for play that went on past 21 s before the pause.
        assertTrue(ms in 21_000..30_000, "left at $ms")
        // The book page's play button.
        Player.playAllFrom(songs, index, ms, contextOf(page))
        // A position at or above ms shows the resume did not restart the chapter from zero.
        assertTrue(Tones.waitFor { Player.playing.value && PlayQueue.current?.song?.videoId == songs[1].videoId && Player.positionMs() >= ms })
    }

    @Test
    fun `the book page's play button resumes the book in its context, and a second press pauses it`() {
        val chapter2 = "book:$id/${id}_02_128kb.mp3"
        Audiobooks.applyFromSync(mapOf(id to Audiobooks.Progress(id, chapter2, 20_000, System.currentTimeMillis(), "The Lighthouse at Wren Point", "Eleanor Marsh")), emptySet())
        // Nav is provided because BookPage reads LocalNav.
        val scene = ImageComposeScene(1200, 800) { CompositionLocalProvider(LocalNav provides Nav()) { BookPage(id) } }
        try {
            // The action row publishes its play button as the page head once the book is in.
            assertTrue(Tones.waitFor { scene.render(); PageHead.now.value?.title == "The Lighthouse at Wren Point" })
            PageHead.now.value!!.play()
            assertTrue(Tones.waitFor { Player.playing.value && Player.positionMs() >= 20_000 })
            assertEquals(chapter2, PlayQueue.current?.song?.videoId)
            assertEquals("book:$id", PlayQueue.context.value?.browseId)
            scene.render()
            // After another render, the same head's play must pause and keep chapter 2 current.
            PageHead.now.value!!.play()
            assertTrue(Tones.waitFor { !Player.playing.value }, "the second press pauses")
            assertEquals(chapter2, PlayQueue.current?.song?.videoId)
        } finally {
            scene.close()
        }
    }
}
