/*
 * Keeps the radio browser's state and fetches station lists into it. load, tag and search first
 * record the user's choice in the state flow, then pass a fetch to run. run cancels any earlier
 * fetch and launches the new one on the scope. settle waits for the latest launched fetch.
 */
package com.drameto.desktop.ui

import com.drameto.data.radio.Radio
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RadioModel(
    private val sources: Sources = Sources(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    class Sources(
        val popular: suspend () -> List<Radio.Station>? = { Radio.popular(60) },
        val byTag: suspend (String) -> List<Radio.Station>? = { Radio.byTag(it) },
        val search: suspend (String) -> List<Radio.Station>? = { Radio.search(it) },
    )

    private val _state = MutableStateFlow(RadioState())
    val state: StateFlow<RadioState> = _state.asStateFlow()

    private var job: Job? = null

    /**
     * When a tag or query is set, the fetch returns null, so the list stays as it is but loading
     * still turns on and then off.
     */
    fun load() { run { if (_state.value.tag == null && _state.value.query.isBlank()) sources.popular() else null } }

    fun tag(t: String?) {
        _state.update { it.copy(tag = t, query = "") }
        // If the tag fetch returns null, popular stations are fetched instead.
        run { if (t != null) sources.byTag(t) ?: sources.popular() else sources.popular() }
    }

    fun search(q: String) {
        _state.update { it.copy(tag = null, query = q) }
        run { if (q.isBlank()) sources.popular() else sources.search(q.trim()) }
    }

    private fun run(fetch: suspend () -> List<Radio.Station>?) {
        job?.cancel()
        job = scope.launch {
            _state.update { it.copy(loading = true, error = false) }
            try {
                val list = fetch()
                // A null result keeps the current list and only ends loading.
                if (list == null) {
                    _state.update { it.copy(loading = false) }
                    return@launch
                }
                _state.update { it.copy(stations = list, loading = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = true) }
            }
        }
    }

    /**
     * Returns at once if nothing was ever launched.
     */
    suspend fun settle() { job?.join() }
}
