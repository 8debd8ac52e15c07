/*
 * Tests the podcast and audiobook page helpers with storage in a fresh temporary directory for
 * each test. setUp starts StandIn and re-initialises StorageKey, Podcasts and Audiobooks on that
 * directory. tearDown moves Podcasts to a subfolder and clears the rest before it deletes the
 * directory, so saved, followed and progress state does not carry over between tests. The list
 * tests pass Podcasts and Audiobooks state to yourEpisodesItems, booksInProgress and bookResume.
 * The loading tests call homeScope, Podcasts.show, loadMoreEpisodes, EpisodeInfo and SearchModel
 * and compare the titles and ids they return.
 */
package com.drameto.desktop.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.drameto.data.audiobooks.Audiobooks
import com.drameto.data.audiobooks.Audiobooks.toSong
import com.drameto.data.innertube.StandIn
import com.drameto.data.podcasts.EpisodeInfo
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.PodcastRecommender
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.podcasts.homeScope
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * Your Episodes and the audiobook pages' lists, built as the pages build them, and the podcast
 * pages (home, show, episode, search) loaded as the pages load them from the YouTube Music stand-in.
 */
class PodcastPagesTest {
    /**
     * The temporary directory for the current test. It is lateinit because setUp assigns it.
     */
    private lateinit var root: File

    /**
     * Every episode made here belongs to the same show, so episodes differ only by id.
     */
    private fun ep(id: String) = PodcastEpisode(id, "Episode $id", "Talk Show", "MPSPPLa")

    @BeforeTest
    fun setUp() {
        StandIn.start()
        root = Files.createTempDirectory("klang").toFile()
        // Drops any storage key kept from an earlier test before init binds a new one to this
        // directory with VaultCipher.None.
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        Podcasts.init(Context(root))
        Audiobooks.resetForTest()
    }

    @AfterTest
    fun tearDown() {
        // Moves Podcasts to a subfolder of root before root and everything under it is deleted.
        Podcasts.init(Context(File(root, "empty")))
        Audiobooks.resetForTest()
        StorageKey.forgetForTests()
        root.deleteRecursively()
    }

    @Test
    fun `your episodes lists saved and downloaded episodes with saved chapters, newest first`() {
        // Downloaded and played once: it is known from its progress.
        Podcasts.starting(ep("d1"))
        // The short sleeps give each record a later time than the one before it, and the
        // newest-first order depends on that.
        Thread.sleep(5)
        Podcasts.setSaved(ep("s1"), true)
        Thread.sleep(5)
        // Saves the chapter of c1 that runs from 60 000 to 120 000 ms, titled Intro.
        Podcasts.setChapterSaved(ep("c1"), 60_000, 120_000, "Intro", null, true)
        // Passes the downloaded ids. "unknown" has no played or saved record, so it is expected to
        // be left out.
        val items = yourEpisodesItems(setOf("d1", "unknown"))
        // Newest first: c1 was saved last, then s1, and d1 was started first.
        assertEquals(listOf("c1", "s1", "d1"), items.map { it.episode.videoId })
        assertEquals("Intro", items.first().chapter?.title)
        // Without the download, only what was saved stays.
        assertEquals(listOf("c1", "s1"), yourEpisodesItems(emptySet()).map { it.episode.videoId })
    }

    @Test
    fun `books under way come newest first and resume in the chapter left`() {
        // Builds a progress record at 40 000 ms into the chapter book:<book>/<chapter>, stamped
        // with the time at.
        fun progress(book: String, chapter: String, at: Long) =
            Audiobooks.Progress(book, "book:$book/$chapter", 40_000, at, "Book $book", "Author")
        // Book b has the later time (2 000 against 1 000), so it must come before a.
        Audiobooks.applyFromSync(mapOf("a" to progress("a", "2.mp3", 1_000), "b" to progress("b", "1.mp3", 2_000)), emptySet())
        assertEquals(listOf("b", "a"), booksInProgress(Audiobooks.progress.value).map { it.bookId })

        val book = Audiobooks.Book("a", "Book a", "Author")
        // Three chapters, book:a/1.mp3 to book:a/3.mp3, numbered 1 to 3. Book a's progress points
        // at 2.mp3.
        val songs = (1..3).map { Audiobooks.Chapter("book:a/$it.mp3", it, "Chapter $it", 600_000).toSong(book) }
        // 2.mp3 is the second chapter in the list, so reading resumes at index 1, at the saved 40
        // 000 ms.
        assertEquals(1 to 40_000L, bookResume(songs, Audiobooks.progress.value["a"]))
        // A new book, or a chapter no longer listed, starts from the top.
        assertEquals(0 to 0L, bookResume(songs, null))
        // 9.mp3 is not among the chapters, so reading falls back to index 0 at 0 ms.
        assertEquals(0 to 0L, bookResume(songs, progress("a", "9.mp3", 3_000)))
    }

    @Test
    fun `the podcasts home lists the newest episodes, the shows and the topic rails`() = runBlocking {
        val home = homeScope()
        // The expected order is the one homeScope produces from StandIn's data, not the numeric
        // order of the ids.
        assertEquals(listOf("stubEpis001", "stubEpis008", "stubEpis006", "stubEpis010", "stubEpis002", "stubEpis009", "stubEpis007"), home.popular.map { it.videoId })
        val first = home.popular.first()
        // Puts the first episode's show, browse id, date and duration into one list, so a single
        // assertion checks all four.
        assertEquals(listOf("The Tide Pool", "MPSPPLstubTidePool", "Mar 12, 2026", "41:00"), listOf(first.showTitle, first.showBrowseId, first.published, first.durationText))
        assertEquals(listOf("The Tide Pool" to "Mara Quill", "Old Maps Hour" to "Tobias Fenn", "Signal and Noise" to "Dee Okafor",
            "Shorebird Notes" to "Mara Quill"), home.shows.map { it.title to it.author })
        // The rails turn daily; each one holds the shows of its topic.
        val byTopic = mapOf("Science" to "The Tide Pool", "History" to "Old Maps Hour", "Technology" to "Signal and Noise")
        // Each topic in searched must hold exactly the one show that byTopic names. A topic
        // missing from byTopic would expect a list holding null.
        home.searched.forEach { (topic, shows) -> assertEquals(listOf(byTopic[topic]), shows.map { it.title }) }
    }

    @Test
    fun `a show page lists its episodes, pages on with More episodes and finds shows like it`() = runBlocking {
        val page = Podcasts.show("MPSPPLstubTidePool")
        assertEquals(listOf("The Tide Pool", "Mara Quill"), listOf(page.show.title, page.show.author))
        assertTrue(page.show.description!!.startsWith("Short talks"))
        // The first page holds three of the show's five episodes. The other two come through the
        // continuation.
        assertEquals(3, page.episodes.size)
        // These three states hold what the show page keeps: the extra episodes loaded so far, the
        // next continuation token, and whether a load is running.
        val more = mutableStateOf(emptyList<PodcastEpisode>())
        val token = mutableStateOf(page.continuation)
        val paging = mutableStateOf(true)
        loadMoreEpisodes(page.show, page.continuation!!, more, token, paging)
        val all = page.episodes + more.value
        assertEquals((1..5).map { "stubEpis00$it" }, all.map { it.videoId })
        assertEquals("1:02:00", all[2].durationText)
        assertTrue(all.all { it.showBrowseId == "MPSPPLstubTidePool" && it.published != null })
        assertNull(token.value)
        // After the last page, the token is cleared and paging is off, so the page stops asking
        // for more.
        assertFalse(paging.value)
        // Its host's other show is like it, and recommended once it is followed.
        assertEquals(listOf("Shorebird Notes"), PodcastRecommender.similarTo(page).map { it.title })
        // Following the show turns its similar shows into recommendations, which appear under two
        // shelves.
        Podcasts.setFollowed(page.show, true)
        assertEquals(listOf("Recommended for you", "Because you follow The Tide Pool").map { it to listOf("Shorebird Notes") },
            PodcastRecommender.recommend().map { shelf -> shelf.title to shelf.shows.map { it.title } })
    }

    @Test
    fun `an episode page shows its notes, chapters and transcript`() = runBlocking {
        val episode = Podcasts.show("MPSPPLstubOldMaps").episodes.first()
        val info = EpisodeInfo.load(episode)
        assertTrue(info.description!!.startsWith("A phantom island"))
        // Chapters come back as start-time and title pairs, here at 0 and 2 000 ms.
        assertEquals(listOf(0L to "Intro", 2_000L to "Theme"), info.chapters.map { it.startMs to it.title })
        assertTrue(EpisodeInfo.transcript(episode.videoId).isNotEmpty())
    }

    @Test
    fun `the Podcasts search chip finds shows and episodes`() = runBlocking {
        // debounceMs = 0 makes the search run without delay. The recent and remember sources do
        // nothing, so stored history is never read or written.
        val model = SearchModel(SearchModel.Sources(recent = { emptyList() }, remember = {}), debounceMs = 0)
        // The chip is set before the query, so the first search already runs under PODCASTS.
        model.filter(SearchFilter.PODCASTS)
        model.query("tide pool")
        model.settle()
        val state = model.state.value
        assertEquals(listOf("The Tide Pool" to "Mara Quill"), state.shows.map { it.title to it.author })
        assertEquals((1..5).map { "stubEpis00$it" }, state.episodes.map { it.videoId })
        assertTrue(state.episodes.all { it.showTitle == "The Tide Pool" && it.durationText != null })
        // No songs are expected under the Podcasts chip.
        assertTrue(state.songs.isEmpty())
    }

    @Test
    fun `clearing a Podcasts search leaves no shows or episodes behind`() = runBlocking {
        val model = SearchModel(SearchModel.Sources(recent = { emptyList() }, remember = {}), debounceMs = 0)
        model.filter(SearchFilter.PODCASTS)
        model.query("tide pool")
        model.settle()
        assertTrue(model.state.value.shows.isNotEmpty() && model.state.value.episodes.isNotEmpty())
        // An empty query must clear both lists rather than keep the last results.
        model.query("")
        model.settle()
        assertEquals(emptyList(), model.state.value.shows.map { it.title })
        assertEquals(emptyList(), model.state.value.episodes.map { it.videoId })
    }
}
