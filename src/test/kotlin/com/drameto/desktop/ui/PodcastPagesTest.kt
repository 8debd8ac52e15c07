package com.drameto.desktop.ui

import android.content.Context
import com.drameto.data.audiobooks.Audiobooks
import com.drameto.data.audiobooks.Audiobooks.toSong
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** Your Episodes and the audiobook pages' lists, built as the pages build them. */
class PodcastPagesTest {
    private lateinit var root: File

    private fun ep(id: String) = PodcastEpisode(id, "Episode $id", "Talk Show", "MPSPPLa")

    @BeforeTest
    fun setUp() {
        root = Files.createTempDirectory("klang").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        Podcasts.init(Context(root))
        Audiobooks.resetForTest()
    }

    @AfterTest
    fun tearDown() {
        Podcasts.init(Context(File(root, "empty")))
        Audiobooks.resetForTest()
        StorageKey.forgetForTests()
        root.deleteRecursively()
    }

    @Test
    fun `your episodes lists saved and downloaded episodes with saved chapters, newest first`() {
        // Downloaded and played once: it is known from its progress.
        Podcasts.starting(ep("d1"))
        Thread.sleep(5)
        Podcasts.setSaved(ep("s1"), true)
        Thread.sleep(5)
        Podcasts.setChapterSaved(ep("c1"), 60_000, 120_000, "Intro", null, true)
        val items = yourEpisodesItems(setOf("d1", "unknown"))
        assertEquals(listOf("c1", "s1", "d1"), items.map { it.episode.videoId })
        assertEquals("Intro", items.first().chapter?.title)
        // Without the download, only what was saved stays.
        assertEquals(listOf("c1", "s1"), yourEpisodesItems(emptySet()).map { it.episode.videoId })
    }

    @Test
    fun `books under way come newest first and resume in the chapter left`() {
        fun progress(book: String, chapter: String, at: Long) =
            Audiobooks.Progress(book, "book:$book/$chapter", 40_000, at, "Book $book", "Author")
        Audiobooks.applyFromSync(mapOf("a" to progress("a", "2.mp3", 1_000), "b" to progress("b", "1.mp3", 2_000)), emptySet())
        assertEquals(listOf("b", "a"), booksInProgress(Audiobooks.progress.value).map { it.bookId })

        val book = Audiobooks.Book("a", "Book a", "Author")
        val songs = (1..3).map { Audiobooks.Chapter("book:a/$it.mp3", it, "Chapter $it", 600_000).toSong(book) }
        assertEquals(1 to 40_000L, bookResume(songs, Audiobooks.progress.value["a"]))
        // A new book, or a chapter no longer listed, starts from the top.
        assertEquals(0 to 0L, bookResume(songs, null))
        assertEquals(0 to 0L, bookResume(songs, progress("a", "9.mp3", 3_000)))
    }
}
