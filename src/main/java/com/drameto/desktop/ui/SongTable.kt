/*
 * Builds a songs table inside a lazy list, tying together selection, optional sorting and find,
 * and playback. rememberTableSort keeps one sort per key and publishes it with the current page.
 * songTable applies that sort, makes the selection follow the shown ids, and emits a find row, a
 * header and one keyed row per song. Playback and row moves change when the view is sorted or
 * filtered.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.drameto.data.model.Song
import com.drameto.desktop.play.PlayContext

/** Remembers a [Selection] and keeps its rows in step with [songs]. */
@Composable
fun rememberSelection(songs: List<Song>): Selection {
    val selection = remember { Selection(songs.map { it.videoId }) }
    // Keyed on songs, so the rows are reset only when an unequal list arrives, not on every
    // recomposition.
    remember(songs) { songs.map { it.videoId }.let(selection::rows) }

    return selection
}

/**
 * Songs table: a header row and one [SongRow] per song. When [sort] is given, a find row is
 * added and the rows show in the sort's order.
 *
 * @param addedAt epoch-ms per videoId; when non-empty, each row gets its added date.
 * @param onPlay `(index)` to start playback; ignored while the rows are sorted or filtered,
 *  and when null a default over [songs] is used.
 * @param onMove when non-null, rows report `(from, to)` moves; disabled while the rows are
 *  sorted or filtered.
 * @param sort when null the table has no sorting or find row.
 */
fun LazyListScope.songTable(
    songs: List<Song>,
    selection: Selection,
    context: PlayContext,
    ownPlaylistId: String? = null,
    thirdColumn: ThirdColumn = ThirdColumn.ALBUM,
    numbered: Boolean = true,
    onPlay: ((Int) -> Unit)? = null,
    onMove: ((Int, Int) -> Unit)? = null,
    sort: TableSort? = null,
    addedAt: Map<String, Long>? = null
) {
    // A blank filter counts as no query, so whitespace alone does not switch the table into sorted
    // mode.
    val findQuery = sort?.filter?.takeIf(String::isNotBlank)
    // Assigned before sort.apply below, and a null map becomes empty.
    sort?.addedAt = addedAt.orEmpty()
    val sortRows = sort?.by != null || findQuery != null
    if (sort != null) item(key = "songtable-find") { FindRow(sort) }
    val shown = sort?.apply(songs, thirdColumn) ?: songs
    // The selection tracks the shown order, which may be a sorted or filtered subset of songs.
    selection.follow(shown.map(Song::videoId))
    // The Added column only applies when dates are known.
    val dated = addedAt?.isNotEmpty() == true
    // The play-count column appears only when some row has a count.
    val plays = shown.any { it.playCountText != null }
    item(key = "songtable-header") {
        TableHeader(shown, selection, thirdColumn, sort, dated, plays)
    }

    itemsIndexed(shown, key = { _, song -> song.videoId }) { index, song ->
            val addedAtMs = if (dated) addedAt?.get(song.videoId) ?: 0L else null
            // A sorted or filtered view plays its own order; otherwise the caller's onPlay,
            // or by default the full song list.
            val play: (Int) -> Unit = if (sortRows) {
                // Indexes here refer to shown, so playback must use shown rather than songs.
                remember(shown, context) { PlayShownAt(shown, context) }
            } else {
                onPlay ?: remember(songs, context) { PlayListAt(songs, context) }
            }
            SongRow(index, song, shown, selection, context, ownPlaylistId, thirdColumn, numbered, addedAtMs, play, onMove.takeUnless { sortRows }, plays)
        }
}

fun addedText(at: Long, now: Long = System.currentTimeMillis()): String {
    // Integer division floors whole days: 36 hours gives 1, "Yesterday"; a future time clamps to
    // 0, "Today".
    val days = ((now - at) / 86_400_000L).coerceAtLeast(0L)
    return when {
        days == 0L -> "Today"
        days == 1L -> "Yesterday"
        days < 7L -> "$days days ago"
        // Covers 7 to 27 days: 13 days gives 13 / 7 = 1, "1 week ago"; 27 gives "3 weeks ago".
        days < 28L -> "${days / 7}".let { if (it == "1") "1 week ago" else "$it weeks ago" }
        else -> java.text.SimpleDateFormat("MMM d, yyyy", java.util.Locale.ENGLISH).format(java.util.Date(at))
    }
}

/**
 * Remembers a [TableSort] per [key] and publishes it, together with the current page,
 * to [TableFind].
 */
@Composable
fun rememberTableSort(key: Any?): TableSort {
    val sort = remember(key) { TableSort() }
    val page = LocalNav.current.page.collectAsState().value
    // Runs after each successful composition, so TableFind holds the latest page paired with this
    // sort.
    SideEffect { TableFind.current.value = page to sort }
    return sort
}
