/*
 * Renders the collection screen's items from a CollectionState and sends user actions to
 * CollectionModel. The state's own flag splits behaviour: owned lists get Rename and Delete
 * entries and a drag hint, other lists a save toggle, a share link and a download record. The
 * renaming and deleting flags are only ever set to true here.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.library.SavedList
import com.drameto.desktop.play.PlayContext

// Lazy-list item contents of the collection screen: the error item, the action row with its
// menus, the empty-state text and the "more by" shelf.
@Composable
fun errorItem(state: CollectionState, model: CollectionModel) {
    // Remembered per model, so PageError gets the same retry lambda on each recomposition.
    PageError(state.error.orEmpty(), remember(model) { { model.retry() } })
}

@Composable
fun actionItem(
    state: CollectionState,
    renaming: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    context: PlayContext,
    model: CollectionModel,
    id: String,
    saved: State<List<SavedList>>,
) {
    val extra = buildList {
        if (state.own) {
            // For lists that are not owned, extra stays empty and the menu shows only the song
            // actions.
            add("Rename" to remember(renaming) { { renaming.value = true } })
            add("Delete" to remember(deleting) { { deleting.value = true } })
        }
    }
    // The key includes extra, which is rebuilt on every pass but compares equal while its
    // remembered lambdas are unchanged.
    val show: (Offset) -> Unit = remember(state, extra, id) {
        { at ->
            SongMenus.showList(
                state.songs,
                at,
                state.title,
                extra,
                if (state.own) null else listLinkOf(id),
            )
        }
    }
    // The save label comes from the saved lists, while the click flips model.saved. The drag hint
    // needs at least two songs, so one song shows none.
    ActionRow(
        context,
        state.songs.isNotEmpty(),
        remember(model) { { model.play(0) } },
        remember(model) { { model.play(0, shuffle = true) } },
        if (state.own) null else
            (if (saved.value.any { it.browseId == id }) "Saved" else "Save to library") to
                remember(model) { { model.setSaved(!model.saved) } },
        show,
        if (state.own && state.songs.size > 1) "Drag a song to move it" else null,
    ) {
        // The subtitle drops nulls, so a null by leaves just the kind.
        DownloadDisc(
            state.songs,
            if (state.own) null else
                ListToKeep(id, state.title, listOfNotNull(state.kind, state.by).joinToString(" • "), state.cover),
        )
    }
}

@Composable
fun emptyItem(state: CollectionState) {
    Text(
        if (state.own) "Nothing here yet. Right-click a song anywhere › Add to playlist."
        else "This list has no songs.",
        Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
        color = K.ink2,
        fontSize = 14.sp,
    )
}

// Plays the list starting at the tapped song.
private fun playFrom(model: CollectionModel, index: Int) {
    model.play(index)
}

// Moves a dragged song to its new position.
fun moveSong(model: CollectionModel, from: Int, to: Int) {
    model.move(from, to)
}

@Composable
fun moreByItem(state: CollectionState) {
    CardShelf(
        title = "More by ${state.by.orEmpty()}".trim(),
        cards = state.moreBy.map { cardOf(it) },
    )
}
