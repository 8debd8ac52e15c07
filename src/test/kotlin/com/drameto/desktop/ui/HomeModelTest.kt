/*
 * Loads the Home feed through HomeModel, whose Sources give the shelves and the callbacks that
 * read and save quick picks. The picks are kept in memory here. The first test loads the full feed
 * and then narrows it by a chip; the second injects a shelves source that fails on reload.
 */
package com.drameto.desktop.ui

import com.drameto.data.innertube.StandIn
import com.drameto.data.model.Song
import com.drameto.desktop.Pages
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The Home page's feed, loaded through HomeModel from the YouTube Music stand-in. */
class HomeModelTest {
    @BeforeTest
    fun standIn() { StandIn.start() }

    // Saved picks stay in memory here instead of the app's preferences.
    private val saved = mutableListOf<List<Song>>()
    /**
     * savedPicks returns null, so no stored picks exist and the picks come from the feed.
     */
    private fun model() = HomeModel(HomeModel.Sources(savedPicks = { null }, savePicks = { saved += it }))

    @Test
    fun `home shows the mood chips, quick picks and the rest of the feed, and a chip narrows it`() = runBlocking {
        val model = model()
        model.load()
        val home = model.state.value
        assertNull(home.error)
        // All is put before the mood chips from the feed.
        assertEquals(listOf("All", "Chill", "Focus", "Feel good", "Pop", "Electronic"), home.chips)
        assertTrue(home.picks.size >= 4)
        // Quick picks does not appear again among the other shelves, and no shelf title repeats.
        assertTrue(home.more.any { it.title == "Albums for you" } && home.more.none { it.title == "Quick picks" })
        assertEquals(home.more.size, home.more.distinctBy { it.title }.size)

        // Loading a chip narrows the feed to its shelves and empties more and recent.
        model.load("Chill")
        val chill = model.state.value
        assertEquals("Chill", chill.chip)
        assertTrue(chill.shelves.isNotEmpty() && chill.shelves.all { it.title.startsWith("Chill") })
        assertTrue(chill.more.isEmpty() && chill.recent.isEmpty())
    }

    @Test
    fun `a failed reload says so and keeps the feed on screen`() = runBlocking {
        var offline = false
        val model = HomeModel(
            HomeModel.Sources(
                shelves = { picked -> if (offline) error("offline") else if (picked != null) Pages.moodShelves(picked) else Pages.home() },
                savedPicks = { null }, savePicks = {},
            ),
        )
        model.load()
        val before = model.state.value
        offline = true
        model.load()
        val after = model.state.value
        // The failed reload sets the error but keeps the picks and shelves from the first load.
        assertEquals("Couldn't load Home", after.error)
        assertEquals(before.picks, after.picks)
        assertEquals(before.more, after.more)
    }
}
