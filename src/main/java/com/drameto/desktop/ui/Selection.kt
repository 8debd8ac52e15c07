/*
 * Tracks which row keys are selected and publishes them as a StateFlow, keeping an anchor index
 * for shift-click ranges.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.mutableStateOf
import com.drameto.data.model.Song
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Multi-selection over a list's row keys — ctrl toggles, shift extends. */
class Selection(rows: List<String>) {
    private var rows = rows
    private val _ids = MutableStateFlow<List<String>>(emptyList())
    val ids: StateFlow<List<String>> = _ids.asStateFlow()
    private var anchor = -1
    // The selected ids again as Compose state, so rows reading [contains] recompose on a change.
    private val picked = mutableStateOf<List<String>>(emptyList())
    // The songs last handed in through [selected] or [toggle], by id.
    private var known = mapOf<String, Song>()

    private fun set(now: List<String>) {
        _ids.value = now
        picked.value = now
    }

    /** The selected songs among those handed in; setting it selects exactly those rows. */
    var selected: List<Song>
        get() = picked.value.mapNotNull { known[it] }
        set(value) {
            known = known + value.associateBy { it.videoId }
            set(value.map { it.videoId }.filter { it in rows }.distinct())
        }

    operator fun contains(song: Song): Boolean = song.videoId in picked.value

    /** Adds [song] to the selection or takes it out, as a ctrl-click on its row does. */
    fun toggle(song: Song) {
        known = known + (song.videoId to song)
        click(rows.indexOf(song.videoId), ctrl = true, shift = false)
    }

    fun rows(now: List<String>) {
        rows = now
        if (anchor >= now.size) anchor = -1
        // Drops selected keys that are no longer in the new rows.
        set(_ids.value.filter { it in now })
    }

    /**
     * Skips refiltering when the list is equal.
     */
    fun follow(now: List<String>) = if (rows != now) rows(now) else Unit

    fun click(i: Int, ctrl: Boolean, shift: Boolean) {
        // Out-of-range indices are ignored.
        val id = rows.getOrNull(i) ?: return
        val next: List<String> = when {
            // Anchor 2, click 5 selects rows 2 to 5; without an anchor, falls through.
            shift && anchor >= 0 -> rows.subList(min(anchor, i), max(anchor, i) + 1).toList()
            ctrl -> if (id in _ids.value) _ids.value - id
            else rows.filter { it in _ids.value || it == id }
            else -> listOf(id)
        }
        set(next)
        // Shift leaves the anchor fixed for repeated range clicks.
        if (!shift) anchor = i
    }

    fun clear() {
        set(emptyList())
        anchor = -1
    }
}
