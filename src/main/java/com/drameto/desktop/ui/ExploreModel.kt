/*
 * Loads the Explore screen's moods and shelves and publishes them through a StateFlow that starts
 * out loading. load fetches moods and then shelves, and strips the cards hidden in the library
 * store. It drops shelves left empty and replaces the whole state on success. On failure it sets
 * loading false and adds an error message.
 */
package com.drameto.desktop.ui

import com.drameto.data.library.LibraryStore
import com.drameto.data.model.MoodGenre
import com.drameto.desktop.Pages
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Loader for the Explore screen's moods and shelves. */
class ExploreModel(
    private val moods: suspend () -> List<MoodGenre> = { Pages.moods() },
    private val shelves: suspend () -> List<Pages.Shelf> = { Pages.moreForHome() },
) {
    data class State(
        val moods: List<MoodGenre> = emptyList(),
        val shelves: List<Pages.Shelf> = emptyList(),
        val loading: Boolean = true,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Fetch the moods, then the shelves with hidden cards and empty shelves dropped.
     *  If both come back empty or a fetch fails, the state carries an error. */
    suspend fun load() {
        try {
            val moodList = moods()
            // The hidden set is read once, so cards hidden later stay until the next load.
            val hidden = LibraryStore.hidden.value
            val forYou = shelves().map { s ->
                s.copy(items = s.items.filterNot { hidesCard(it, hidden) })
            }.filter { it.items.isNotEmpty() }
            // Throwing sends the all-empty case down the same error path as a failed fetch.
            if (moodList.isEmpty() && forYou.isEmpty()) throw IOException("nothing")
            _state.value = State(moodList, forYou, loading = false)
        } catch (c: CancellationException) {
            // Rethrown so that cancellation is not reported as a load error.
            throw c
        } catch (e: Exception) {
            // copy keeps any lists from an earlier successful load on screen.
            _state.value = _state.value.copy(loading = false, error = "Couldn't load this page")
        }
    }
}
