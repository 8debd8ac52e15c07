/*
 * Immutable snapshot of the home screen: chip filter, song and mix shelves, plus loading and error
 * flags.
 */
package com.drameto.desktop.ui

import com.drameto.data.history.DailyMixes
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song
import com.drameto.desktop.Pages

/**
 * Defaults describe the first load: only the All chip, every list empty, loading true and no
 * error.
 */
data class HomeState(
    val chips: List<String> = listOf("All"),
    val chip: String = "All",
    val speedDial: List<ShelfItem> = emptyList(),
    val picks: List<Song> = emptyList(),
    val mixes: List<DailyMixes.Mix> = emptyList(),
    val artists: List<ShelfItem> = emptyList(),
    val more: List<Pages.Shelf> = emptyList(),
    val shelves: List<Pages.Shelf> = emptyList(),
    val recent: List<Song> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
