/*
 * Renders an album or playlist page as one scrolling list: a header over a cover-tinted wash with
 * title, play, shuffle and save controls, optional window tabs and a selection bar, then either an
 * empty-state card or a sortable track table, plus a delete confirmation dialog. Data comes from a
 * CollectionModel kept per id and exposed as a state flow. Two LibraryStore flows also feed in:
 * the playlist list triggers refreshes of own playlists, and the saved lists reach the title menu.
 * Every play action goes through PlaybackCommands.playRange with the single PlayContext built for
 * this page. titleSize picks a header font size from title length.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.library.LibraryStore
import com.drameto.desktop.play.PlayContext

/**
 * Changing the id creates a new model and resets the renaming and deleting flags, because they are
 * all remembered with id as the key; recompositions for the same id reuse them.
 */
@Composable
fun CollectionPage(id: String) {
    val model = remember(id) { CollectionModel(id) }
    val loaded by model.state.collectAsState()
    val hint = LocalNav.current.hintFor(id)
    // While the collection has no title yet, fall back to what the shelf already knew about it.
    val state = if (loaded.title.isBlank() && hint != null) {
        // The cover keeps the loaded value when there is one and only takes the hint thumbnail
        // when it is null.
        loaded.copy(title = hint.title, cover = loaded.cover ?: hint.thumbnailUrl)
    } else {
        loaded
    }
    val playlists by LibraryStore.playlists.collectAsState()
    // This is keyed on the model instance, so load runs once per id and starts again only when the
    // id changes and a new model is made.
    LaunchedEffect(model) {
        model.load()
    }
    // Own playlists are reloaded whenever the local playlist list changes.
    LaunchedEffect(playlists) {
        // The own flag is read from the state at the time the effect starts. The effect also runs
        // on first composition, so a refresh happens then only if the collection is already marked
        // as own.
        if (state.own) {
            model.refresh()
        }
    }
    val saved by LibraryStore.savedLists.collectAsState()
    val nav = LocalNav.current
    var renaming by remember(id) { mutableStateOf(false) }
    var deleting by remember(id) { mutableStateOf(false) }
    val selection = rememberSelection(state.songs)
    val tableSort = rememberTableSort(id)
    // This is rebuilt on every recomposition. Own collections always get the PLAYLIST kind,
    // whatever kindOf(id) reports.
    val context = PlayContext(
        state.title,
        id,
        if (state.own) PlayContext.Kind.PLAYLIST else kindOf(id),
        state.cover,
        state.by
    )
    val wash = pageWash(state.cover)
    ShareWash(wash)
    // The wash end is given as 420dp and turned into pixels with the current density, so the fade
    // ends at the same visual height on any display.
    val washEnd = with(LocalDensity.current) { 420.dp.toPx() }
    // This key picks the saved scroll position: ids that kindOf reports as albums use Page.Album,
    // and every other id uses Page.Playlist.
    val page = if (kindOf(id) == PlayContext.Kind.ALBUM) Page.Album(id) else Page.Playlist(id)
    val list = rememberPageList(page)
    LazyColumn(modifier = Modifier.fillMaxSize(), state = list) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth().topWash(wash, washEnd),
                content = {
                    Spacer(modifier = Modifier.height(92.dp))
                    DetailHeader(
                        state.title,
                        state.subtitle,
                        state.cover,
                        { TitleMenu(state, id, { renaming = true }, model, nav, { deleting = true }, saved) }
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp).padding(top = 16.dp, bottom = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        content = {
                            KlangButton(
                                onClick = { PlaybackCommands.playRange(state.songs, 0, context) },
                                type = ButtonType.Primary,
                                content = { Play(16.dp) }
                            )
                            KlangButton(
                                onClick = { PlaybackCommands.playRange(state.songs.shuffled(), 0, context) },
                                type = ButtonType.Secondary,
                                content = { Shuffle(16.dp) }
                            )
                            SaveButton(onClick = { LibraryStore.toggleSavedList(id) }, saved = state.saved && !state.own)
                            if (state.own) {
                                // Only shown for own collections; whether the model reloads
                                // afterwards is left to the model.
                                NewPlaylistButton(onClick = { model.createEmpty() })
                            }
                        }
                    )
                    if (state.windows.isNotEmpty()) {
                        // The tabs only appear when the state carries at least one window; a lone
                        // window is still drawn, flagged as single.
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp).padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            content = {
                                state.windows.forEachIndexed { index, item ->
                                    WindowTab(label = item.label, active = item.active, single = state.windows.size == 1) {
                                        // Tapping the tab that is already active does nothing, so
                                        // the model is never asked to reselect the current window.
                                        if (!item.active) model.selectWindow(index)
                                    }
                                }
                            }
                        )
                    }
                    if (state.songs.isNotEmpty()) {
                        // The bar receives only the tracks picked out by the current selection,
                        // not the whole song list.
                        SelectionBar(
                            selection = selection,
                            context = context,
                            songs = selectedTracks(state.songs, selection)
                        )
                    }
                }
            )
        }
        // The empty card waits for loaded, so a collection still loading does not flash as empty.
        // It also needs both songs and members to be empty.
        if (state.loaded && state.songs.isEmpty() && state.members.isEmpty()) {
            item {
                // The album text wins over the own text, because the "album:" prefix is checked
                // first.
                EmptyState(
                    title = if (id.startsWith("album:")) "No tracks loaded yet" else "This collection is empty",
                    body = if (id.startsWith("album:")) {
                        "klang adds an album's songs once you play them. Open one of its tracks on YouTube Music to fill it in."
                    } else if (state.own) {
                        "Add songs from anywhere."
                    } else {
                        "klang fills a collection in once you play one of its songs on YouTube Music."
                    },
                    hint = "Tip: right-click a song in search or Library to \"Add to playlist\" \u2014 it gets picked up here when you play it on YouTube Music."
                )
            }
            // Returning here skips the table header, the rows and the bottom spacer, so the list
            // holds only the header block and this card.
            return@LazyColumn
        }
        if (state.songs.isNotEmpty()) {
            item {
                // Selection is passed only while selection mode is active. The scope hint exists
                // only for ids whose kind is PLAYLIST, and its callback rescopes the model with
                // the changed id, ignoring the second argument.
                TrackTableHeader(
                    sort = tableSort,
                    columns = DefaultTrackColumns,
                    selection = selection.takeIf { selection.active },
                    onSelectAll = { toggleAll(state.songs, selection) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                    scopeHint = id.takeIf { kindOf(id) == PlayContext.Kind.PLAYLIST }?.let { playlistId ->
                        TableScope(
                            playlistId = playlistId,
                            onChanged = { changedId, _ -> model.rescope(changedId) }
                        )
                    }
                )
            }
        }
        // One row per song; with zero songs no rows are added. Every row shares one content type
        // so rows can be reused while scrolling.
        items(
            count = state.songs.size,
            contentType = { "track" }
        ) { index ->
            val song = state.songs[index]
            // A tap plays the whole list from the tapped position: with 10 songs, tapping index 3
            // starts at the fourth track with all ten queued. Any change made from a row refreshes
            // the model.
            TrackRowItem(
                index = index,
                track = song,
                context = context,
                tableSort = tableSort,
                selection = selection,
                onTap = { PlaybackCommands.playRange(state.songs, index, context) },
                onMutate = { model.refresh() },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp)
            )
        }
        // Extra space at the end so the last row can scroll clear of the bottom edge.
        item {
            Spacer(modifier = Modifier.height(64.dp))
        }
    }
    if (deleting) {
        // Confirming clears the flag, deletes through the model, then closes this page's
        // navigation entry; Cancel and dismiss only clear the flag.
        KlangDialog(
            onDismissRequest = { deleting = false },
            confirmButton = {
                KlangButton(
                    onClick = {
                        deleting = false
                        model.delete()
                        nav.close(id)
                    },
                    type = ButtonType.Primary,
                    content = { Text("Delete") }
                )
            },
            dismissButton = {
                KlangButton(
                    onClick = { deleting = false },
                    type = ButtonType.Secondary,
                    content = { Text("Cancel") }
                )
            },
            title = { Text("Delete \"${state.title}\"?") },
            text = { Text("This can't be undone.") },
            tone = DialogTone.Danger,
            containerColor = K.menu,
            titleContentColor = K.ink,
            textContentColor = K.ink2
        )
    }
}

/**
 * Titles longer than 16 characters get 48sp and the rest get 72sp: a 14-character title gets 72sp,
 * exactly 16 still gets 72sp, and 17 drops to 48sp.
 */
fun titleSize(title: String): TextUnit = if (title.length > 16) 48.sp else 72.sp
