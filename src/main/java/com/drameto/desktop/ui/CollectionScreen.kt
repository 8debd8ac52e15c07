/*
 * Hosts the collection page (album or playlist) whose body is collectionContent: it keeps one
 * CollectionModel per id, falls back to the shelf hint for the title and cover while loading,
 * reloads own playlists when the library's playlists change, shares the cover wash, and shows the
 * delete confirmation with deleteButton and cancelButton.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.drameto.data.library.LibraryStore
import com.drameto.desktop.play.PlayContext

/** The page of the album or playlist [id]: header, actions, the song table and "More by". */
@Composable
fun CollectionPage(id: String) {
    val model = remember(id) { CollectionModel(id) }
    val loaded by model.state.collectAsState()
    val nav = LocalNav.current
    val hint = nav.hintFor(id)
    // While the collection has no title yet, the shelf item that led here stands in.
    val state = if (loaded.title.isBlank() && hint != null) {
        loaded.copy(title = hint.title, cover = loaded.cover ?: hint.thumbnailUrl)
    } else loaded
    val playlists by LibraryStore.playlists.collectAsState()
    LaunchedEffect(model) { model.load() }
    // An own playlist follows changes made to it elsewhere (menus, drag and drop).
    LaunchedEffect(playlists) { if (state.own) model.refresh() }
    val saved = LibraryStore.savedLists.collectAsState()
    val renaming = remember(id) { mutableStateOf(false) }
    val deleting = remember(id) { mutableStateOf(false) }
    val selection = rememberSelection(state.songs)
    val tableSort = rememberTableSort(id)
    val context = PlayContext(
        state.title, id,
        if (state.own) PlayContext.Kind.PLAYLIST else kindOf(id),
        state.cover, state.by,
    )
    val wash = pageWash(state.cover.orEmpty())
    ShareWash(wash)
    // The wash fades out at the same visual height on any display.
    val washEnd = with(LocalDensity.current) { 420.dp.toPx() }
    val page = if (kindOf(id) == PlayContext.Kind.ALBUM) Page.Album(id) else Page.Playlist(id)
    val list = rememberPageList(page)
    LazyColumn(Modifier.fillMaxSize(), state = list) {
        collectionContent(
            state, selection, context, id, tableSort, wash, washEnd, renaming, model, nav, deleting, saved,
        )
    }
    if (deleting.value) {
        KlangDialog(
            onDismissRequest = { deleting.value = false },
            confirmButton = { deleteButton(deleting, model, nav, id) },
            dismissButton = { cancelButton(deleting) },
            title = { Text("Delete \"${state.title}\"?") },
            text = { Text("This can't be undone.") },
            tone = DialogTone.Danger,
        )
    }
}
