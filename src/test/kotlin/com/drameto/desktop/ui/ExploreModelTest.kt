/*
 * Loads the Explore page through ExploreModel and reads the result from its state. The second test
 * injects a shelves source that can fail, to show that a failed reload sets the error but keeps
 * the shelves already loaded.
 */
package com.drameto.desktop.ui

import com.drameto.data.innertube.StandIn
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The Explore page through ExploreModel against the YouTube Music stand-in. */
class ExploreModelTest {
    @BeforeTest
    fun standIn() { StandIn.start() }

    @Test
    fun `explore brings the moods and the new releases and charts shelves`() = runBlocking {
        val model = ExploreModel()
        model.load()
        val state = model.state.value
        assertNull(state.error)
        assertEquals(listOf("Chill", "Focus", "Feel good", "Pop", "Electronic"), state.moods.map { it.title })
        assertTrue(state.shelves.any { it.title == "New albums & singles" })
        // No shelf comes back empty.
        assertTrue(state.shelves.all { it.items.isNotEmpty() })
    }

    @Test
    fun `a failed fetch shows the error and keeps what was loaded`() = runBlocking {
        var fail = false
        // The shelves source serves Pages.moreForHome until fail is set, then throws.
        val model = ExploreModel(shelves = { if (fail) error("offline") else com.drameto.desktop.Pages.moreForHome() })
        model.load()
        fail = true
        // The second load fails, but the shelves from the first load stay.
        model.load()
        val state = model.state.value
        assertEquals("Couldn't load this page", state.error)
        assertTrue(state.shelves.isNotEmpty())
    }
}
