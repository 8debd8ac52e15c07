/*
 * Helpers for a song table: one-line readers unwrap Compose state values, a pair of setters
 * updates a last-press time and a vertical drag offset, one function picks the songs a row's
 * right-click menu acts on, and thin wrappers pass work on to FindRow, TableHeader, TableSort and
 * WindowSpot. The offset written by setDragY is what graphicsDragY applies as the layer's
 * translationY.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import com.drameto.data.download.DownloadEntry
import com.drameto.data.model.Song

// Readers and writers for the delegated state of the header and the rows.
private val downloadsOf: (State<Map<String, DownloadEntry>>) -> Map<String, DownloadEntry> = { it.value }
private val pickedOf: (State<List<String>>) -> List<String> = { it.value }
private val hoveredOf: (State<Boolean>) -> Boolean = { it.value }
private val currentOf: (State<List<Song>>) -> List<Song> = { it.value }
private val currentIndexOf: (State<Int>) -> Int = { it.value }
private val lastPressOf: MutableState<Long>.() -> Long = { value }
private inline fun MutableState<Long>.setLastPress(v: Long) { value = v }
private val dragYOf: MutableState<Float>.() -> Float = { value }
private inline fun MutableState<Float>.setDragY(v: Float) { value = v }

// A row's selection and its right click menu share one target: the highlight when more than one
// song is selected, the right-clicked row alone otherwise.
internal fun menuSongs(
    selected: Boolean,
    songs: List<Song>,
    song: Song,
    picked: State<List<String>>,
): List<Song> =
    if (selected && pickedOf(picked).size > 1) {
        // The filter keeps table order, and distinctBy keeps only the first row for each videoId,
        // so picked [b, a] on a table [a, b, a] gives [a, b].
        songs.filter { pickedOf(picked).contains(it.videoId) }.distinctBy { it.videoId }
    } else {
        // This covers an unselected row, or a selection of one, so the menu acts on the clicked
        // song alone even while other rows are picked.
        listOf(song)
    }

@Composable
private fun findItem(sort: TableSort) {
    FindRow(sort)
}

@Composable
private fun headerItem(
    shown: List<Song>,
    selection: Selection,
    thirdColumn: ThirdColumn,
    sort: TableSort,
    dated: Boolean,
    plays: Boolean,
) {
    TableHeader(shown, selection, thirdColumn, sort, dated, plays)
}

/**
 * The index makes keys differ when the same song appears twice, but it also changes a row's key
 * whenever the row moves.
 */
private fun songRowKey(i: Int, s: Song) = "row-$i-${s.videoId}"

internal fun setFindFilter(sort: TableSort, it: String) { sort.filter = it }
internal fun recordCoords(at: WindowSpot, it: LayoutCoordinates) { at.coords = it }
internal fun GraphicsLayerScope.graphicsDragY(dragY: MutableState<Float>) { translationY = dragYOf(dragY) }
internal fun recordOrigin(origin: WindowSpot, it: LayoutCoordinates) { origin.coords = it }
