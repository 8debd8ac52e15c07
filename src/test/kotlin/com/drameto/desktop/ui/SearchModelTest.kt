/*
 * Tests SearchModel against StandIn, which is started before every test. Each test sets a query or
 * filter, calls settle to wait for the search, then reads model.state. Sources lets a test replace
 * the search, recent and remember functions: here they record remembered queries, hold one search
 * open, and make another fail.
 */
package com.drameto.desktop.ui

import com.drameto.data.innertube.StandIn
import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.model.HomeShelf
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

/** The Search page through SearchModel against the YouTube Music stand-in. */
class SearchModelTest {
    @BeforeTest
    fun standIn() { StandIn.start() }

    @Test
    fun `a search finds songs, a filter chip narrows it, and the query is remembered`() = runBlocking {
        // recents acts as the stored history: remember pushes onto the front, and recent returns a
        // copy.
        val recents = mutableListOf<String>()
        val model = SearchModel(
            SearchModel.Sources(recent = { recents.toList() }, remember = { recents.add(0, it) }),
            debounceMs = 0,
        )
        model.query("glass harbour")
        model.settle()
        val all = model.state.value
        assertNull(all.error)
        assertEquals("glass harbour", all.shownFor)
        assertEquals("stubSong001", all.songs.first().videoId)
        assertTrue(all.top != null)

        // Changing the filter runs the same query again under the Albums chip. That drops the top
        // result and the songs and leaves one Albums shelf.
        model.filter(SearchFilter.ALBUMS)
        model.settle()
        val albums = model.state.value
        assertNull(albums.top)
        assertTrue(albums.songs.isEmpty())
        assertEquals(listOf("Albums"), albums.shelves.map(HomeShelf::title))

        // remember saves the current query, and the state's recent list picks it up from the
        // recent source.
        model.remember()
        assertEquals(listOf("glass harbour"), model.state.value.recent)
    }

    @Test
    fun `a newer query wins over one still in flight, and a failed search keeps the last results`() = runBlocking {
        // Keeps the "slow" search suspended until it is completed.
        val held = CompletableDeferred<Unit>()
        val model = SearchModel(
            SearchModel.Sources(
                search = { q, f ->
                    if (q == "slow") held.await()
                    if (q == "broken") error("offline")
                    InnertubeParser.parseSearchPage(Innertube.search(q, SearchModel.paramsOf(f))).rows
                },
                recent = { emptyList() }, remember = {},
            ),
            debounceMs = 0,
        )
        model.query("slow")
        model.query("kito marlow")
        // The slow search is released only after the newer query is made, so it finishes last.
        // shownFor must still show the newer query.
        held.complete(Unit)
        model.settle()
        assertEquals("kito marlow", model.state.value.shownFor)
        val shown = model.state.value.songs
        assertTrue(shown.isNotEmpty())

        model.query("broken")
        model.settle()
        // A failed search sets an error message but keeps the songs from the last search that
        // worked.
        assertEquals("Couldn't search", model.state.value.error)
        assertEquals(shown, model.state.value.songs)
    }
}
