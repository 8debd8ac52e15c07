/*
 * Checks what Podcasts keeps on disk and how it merges and ranks episodes. Podcasts holds its
 * state in one shared object that init loads from a Context folder, so setUp prepares StorageKey
 * with VaultCipher.None before any init, and tests prove persistence by calling restart. Two tests
 * need no storage: newestFirst merging several shows' episode lists, and PodcastParser reading an
 * episode's live badge.
 */
package com.drameto.data.podcasts

import android.content.Context
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class PodcastsTest {
    private lateinit var root: File

    private val show = PodcastShow("MPSPPLa", "Talk Show", author = "Host")
    private val other = PodcastShow("MPSPPLb", "Quiet Show")
    /**
     * Episodes of one show share its title and browseId; only the id and the optional published
     * text differ.
     */
    private fun ep(id: String, s: PodcastShow = show, published: String? = null) =
        PodcastEpisode(id, "Episode $id", s.title, s.browseId, published = published)

    @BeforeTest
    fun setUp() {
        root = Files.createTempDirectory("klang").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
    }

    @AfterTest
    fun tearDown() {
        // An empty store again, so no other test sees these episodes.
        Podcasts.init(Context(File(root, "empty")))
        StorageKey.forgetForTests()
        root.deleteRecursively()
    }

    /** A new run: another store first clears memory, then this one is read again. */
    private fun restart() {
        Podcasts.init(Context(File(root, "other")))
        assertTrue(Podcasts.saved.value.isEmpty())
        Podcasts.init(Context(root))
    }

    @Test
    fun `saved episodes, chapters and played marks are kept across a restart`() {
        Podcasts.init(Context(root))
        // starting gives a1 a progress entry and markPlayed then marks it finished, so a1 is known
        // through progress only, a2 through saving and a3 through its chapter.
        Podcasts.starting(ep("a1"))
        Podcasts.setSaved(ep("a2"), true)
        Podcasts.setChapterSaved(ep("a3"), 60_000, 120_000, "Intro", null, true)
        Podcasts.markPlayed(ep("a1"), true)

        restart()
        assertTrue(listOf("a1", "a2", "a3").all(Podcasts::isEpisode))
        assertFalse(Podcasts.isEpisode("dQw4w9WgXcQ"))
        assertTrue(Podcasts.progress.value.getValue("a1").finished)
        assertEquals(listOf("a2"), Podcasts.saved.value.map { it.episode.videoId })
        val chapter = Podcasts.chapters.value.single()
        // A chapter's key is built from the episode id and the chapter's start in ms.
        assertEquals(Podcasts.chapterKey("a3", 60_000), chapter.key)

        // Your Episodes: saved ones plus downloaded ones known from their progress.
        assertEquals(setOf("a1", "a2"), Podcasts.yourEpisodes(setOf("a1", "zz")).map { it.episode.videoId }.toSet())

        // Unsaving, and a chapter removed on another device, are kept too.
        Podcasts.setSaved(ep("a2"), false)
        // The second argument lists chapter keys removed elsewhere; the empty map adds none.
        Podcasts.applyChaptersFromSync(emptyMap(), setOf(chapter.key))
        restart()
        assertTrue(Podcasts.saved.value.isEmpty() && Podcasts.chapters.value.isEmpty())
    }

    @Test
    fun `followed shows are read back and seeded by time listened`() {
        // podcasts.json under filesDir is written directly, so init reads a file it did not write
        // in this run.
        saveFile(
            File(Context(root).filesDir, "podcasts.json"),
            Podcasts.Saved(
                subscriptions = listOf(show, other),
                progress = mapOf("b1" to Podcasts.Progress(ep("b1", other), 600_000, 900_000, false, 1)),
            ),
        )
        Podcasts.init(Context(root))
        assertEquals(listOf(show, other), Podcasts.subscriptions.value)
        // Only the second show has listening progress, so seeds puts it before the first.
        assertEquals(listOf(other, show), Podcasts.seeds())

        // A followed show seen with a new cover keeps it.
        Podcasts.refreshCover(show.copy(thumbnailUrl = "https://img/new.jpg"))
        restart()
        assertEquals("https://img/new.jpg", Podcasts.subscriptions.value.first().thumbnailUrl)
    }

    @Test
    fun `latest episodes of several shows are put newest first`() {
        val merged = Podcasts.newestFirst(
            listOf(
                listOf(ep("x1", published = "2 days ago"), ep("x2", published = "Jan 3, 2020")),
                listOf(ep("y1", other, "5 hours ago"), ep("y2", other, "Mar 1, 2021"), ep("y3", other)),
            ),
        )
        // Relative ages come first, hours before days, then dated episodes newest first, and y3,
        // with no date, goes last.
        assertEquals(listOf("y1", "x1", "y2", "x2", "y3"), merged.map { it.videoId })
    }

    @Test
    fun `an episode badged live stays live and playable even with an upcoming style`() {
        val root = Json.parseToJsonElement("""{"contents":[{"musicMultiRowListItemRenderer":{
            "title":{"runs":[{"text":"Morning call"}]},
            "onTap":{"watchEndpoint":{"videoId":"liveVid0001"}},
            "badges":[{"musicInlineBadgeRenderer":{"icon":{"iconType":"LIVE"}}}],
            "thumbnailOverlay":{"style":"UPCOMING"}}}]}""").jsonObject
        val episode = PodcastParser.episodesIn(root).single()
        // The LIVE badge wins over the UPCOMING overlay style, and the episode stays playable.
        assertEquals(EpisodeAvailability.LIVE, episode.availability)
        assertTrue(episode.playable)
    }
}
