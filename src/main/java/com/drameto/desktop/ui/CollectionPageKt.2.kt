/*
 * Builds the scrollable body of a collection page and the confirm and cancel buttons for deleting
 * a playlist. The list body reads a CollectionState and emits a header, then either an error item
 * or the actions row, the song table, an optional more-by item and a bottom spacer. For the
 * table's added times on own playlists, it reads LibraryStore directly rather than the state. The
 * shared deleting flag links the two buttons, and both of them clear it.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.drameto.data.library.LibraryStore
import com.drameto.data.library.SavedList
import com.drameto.desktop.play.PlayContext

/** The lazy list body emitted into the page's [LazyColumn]. */
internal fun LazyListScope.collectionContent(
    state: CollectionState,
    selection: Selection,
    context: PlayContext,
    id: String,
    tableSort: TableSort,
    wash: Color,
    washEnd: Float,
    renaming: MutableState<Boolean>,
    model: CollectionModel,
    nav: Nav,
    deleting: MutableState<Boolean>,
    saved: State<List<SavedList>>,
) {
    // The header is always emitted, even when the error item replaces the rest.
    item(key = "head") { CollectionItem(wash, washEnd, state, renaming, model, nav) }
    // The error item appears only when no songs are loaded; a failed refresh that still has songs
    // shows the normal list. Returning here also skips the bottom spacer.
    if (state.error != null && state.songs.isEmpty()) {
        item(key = "error") { errorItem(state, model) }
        return
    }
    item(key = "actions") { actionItem(state, renaming, deleting, context, model, id, saved) }
    // The empty item waits until loading ends, and the table is still called with the empty list.
    if (state.songs.isEmpty() && !state.loading) {
        item(key = "empty") { emptyItem(state) }
    }
    songTable(
        songs = state.songs,
        selection = selection,
        context = context,
        ownPlaylistId = if (state.own) id else null,
        thirdColumn = when {
            // Only an album that is not owned hides the third column; for example, an ALBUM id
            // with own false gives NONE.
            kindOf(id) != PlayContext.Kind.ALBUM -> ThirdColumn.ALBUM
            state.own -> ThirdColumn.ALBUM
            else -> ThirdColumn.NONE
        },
        onMove = if (state.own) { from, to -> moveSong(model, from, to) } else null,
        sort = tableSort,
        // Local playlists carry per-row "added" timestamps; pass them to the table keyed by
        // video id. Rows without a timestamp are left out, and an empty result becomes null.
        addedAt = if (state.own) {
            // A playlist missing from the store becomes an empty map, then null.
            LibraryStore.playlist(id)?.songs
                ?.mapNotNull { row -> row.addedAt?.let { row.videoId to it } }
                ?.toMap()
                .orEmpty()
                .takeIf { it.isNotEmpty() }
        } else null,
    )
    if (state.moreBy.isNotEmpty()) {
        item(key = "more-by") { moreByItem(state) }
    }
    // Space below the last row of the list.
    item(key = "end") { Spacer(Modifier.size(56.dp)) }
}

/**
 * Closes the confirmation, deletes through the model, then navigates away.
 */
private fun deletePlaylist(
    model: CollectionModel,
    nav: Nav,
    id: String,
    deleting: MutableState<Boolean>,
) {
    deleting.value = false
    model.delete()
    // Leave the deleted playlist's page and drop it from the navigation history.
    nav.back()
    nav.forget(Page.Playlist(id))
}

/**
 * Confirms the deletion; the deleting flag is cleared inside deletePlaylist.
 */
@Composable
internal fun deleteButton(
    deleting: MutableState<Boolean>,
    model: CollectionModel,
    nav: Nav,
    id: String,
) {
    // remember keyed on the captured collaborators so identity is stable until any of
    // them changes (or this composable leaves the tree)
    val onClick = remember(deleting, model, nav, id) {
        { deletePlaylist(model, nav, id, deleting) }
    }
    TextButton(onClick) { Text("Delete") }
}

/**
 * Only clears the flag and leaves the playlist untouched.
 */
@Composable
internal fun cancelButton(deleting: MutableState<Boolean>) {
    // remember keyed on `deleting`, mirroring deleteButton's stable-identity pattern
    val onClick = remember(deleting) { { deleting.value = false } }
    TextButton(onClick) { Text("Cancel") }
}
