/*
 * Builds the desktop Library page: a lazy list with a header, filter chips, an optional
 * empty-state message and a grid of library cards, plus two dialogs layered over it.
 * rememberLibraryItems watches every library-related StateFlow and asks a remembered LibraryModel
 * for the filtered items whenever any of them changes. LibraryPage turns those items into grid
 * cards through LibraryItem.card, which picks each kind's icon, wash and play action. Two booleans
 * control which dialog shows: NameDialog creates a playlist and opens it, and ImportDialog drives
 * the file-wide importer, whose progress flow switches the dialog between link entry, a running
 * import and the result.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import com.drameto.data.spotify.SpotifySync
import com.drameto.desktop.account.DesktopServices
import com.drameto.data.download.DownloadedLists
import com.drameto.data.download.Downloads
import com.drameto.data.history.History as HistoryStore
import com.drameto.data.history.ListenedCollections
import com.drameto.data.library.LibraryStore
import com.drameto.data.model.ShelfItem
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.releases.NewReleases
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.local.DesktopLocalMusic
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/** The Spotify importer behind [ImportDialog]. */
val importer by lazy { SpotifyImport() }

/**
 * The library's items for [filter], rebuilt whenever any of the library's
 * sources changes.
 */
@Composable
fun rememberLibraryItems(filter: LibraryFilter): List<LibraryItem> {
    // Created once per composition, so every recomputation below asks the same LibraryModel
    // instance for its items.
    val model = remember { LibraryModel() }
    // These collected values are never passed to the model; they serve only as keys for the
    // remember below, so that a change in any source forces a fresh call to model.items.
    val liked by LibraryStore.liked.collectAsState()
    val playlists by LibraryStore.playlists.collectAsState()
    val saved by LibraryStore.savedLists.collectAsState()
    val followed by NewReleases.followed.collectAsState()
    val plays by ListenedCollections.plays.collectAsState()
    val history by HistoryStore.records.collectAsState()
    val shows by Podcasts.subscriptions.collectAsState()
    val savedEpisodes by Podcasts.saved.collectAsState()
    val savedChapters by Podcasts.chapters.collectAsState()
    val showProgress by Podcasts.progress.collectAsState()
    val downloads by Downloads.entries.collectAsState()
    val keptLists by DownloadedLists.lists.collectAsState()
    val localFolders by DesktopPrefs.localFolders.collectAsState()
    val localTracks by DesktopLocalMusic.tracks.collectAsState()
    val smart by LibraryStore.smartPlaylists.collectAsState()
    // Keyed on the filter plus all fifteen sources. If model.items starts reading a source that is
    // not collected above, the list will not refresh when only that source changes.
    return remember(filter, liked, playlists, saved, followed, plays, history, shows, savedEpisodes, savedChapters, showProgress, downloads, keptLists, localFolders, localTracks, smart) {
        model.items(filter)
    }
}

/**
 * The Library page: filter chips over a grid of [LibraryModel]'s items.
 *
 *  * **Filter chips** — one per [LibraryFilter].
 *  * **New playlist** — names a new playlist and opens it.
 *  * **Import from Spotify** — paste a playlist / album link; Klang finds its
 *    songs on YouTube Music and makes it a playlist of yours.
 *
 * Opening any item goes to its page through [Nav].
 */
@Composable
fun LibraryPage() {
    val nav = LocalNav.current
    // Starts at ALL for every new composition of the page, and changing it re-keys
    // rememberLibraryItems.
    var filter by remember { mutableStateOf(LibraryFilter.ALL) }
    val items = rememberLibraryItems(filter)

    var naming by remember { mutableStateOf(false) }
    var importing by remember { mutableStateOf(false) }

    val state = rememberPageList(Page.Library)
    // The Spotify library linked on the phone comes into Library: a sync whenever the link changes
    // while the page shows (SpotifySync itself keeps to one run every six hours).
    val spotifySync by SpotifySync.status.collectAsState()
    LaunchedEffect(Unit) {
        runCatching { DesktopServices.spotify.value }.getOrNull()?.collect { spotifyCookie()?.let { SpotifySync.sync(it) } }
    }

    LazyColumn(Modifier.fillMaxSize(), state = state) {
        // Fixed string keys keep the header, empty message, grid and end items stable as the item
        // list changes.
        item(key = "head") {
            Column(
                Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "Your library",
                        Modifier.weight(1f),
                        fontSize = 32.sp, fontWeight = FontWeight.ExtraBold,
                        color = K.ink,
                    )
                    PillButton("New playlist") { naming = true }
                    PillButton("Import from Spotify") { importing = true }
                }
                val spotifyLine = if (spotifySync.running) "Catching up with Spotify" + (spotifySync.current?.let { ": $it" } ?: "…") else spotifySync.error
                spotifyLine?.let { Text(it, fontSize = 13.sp, color = K.ink3) }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One chip per LibraryFilter entry, in declaration order, and the chip equal
                    // to the current filter is drawn selected.
                    for (f in LibraryFilter.entries) {
                        val selected = f == filter
                        Chip(f.label, selected) { filter = f }
                    }
                    Spacer(Modifier.weight(1f))
                    Text("Recently played", fontSize = 13.sp, color = K.ink3)
                }
            }
        }

        // The message depends on the active filter; the grid item below is still emitted, with an
        // empty list.
        if (items.isEmpty()) {
            item(key = "empty") {
                Text(
                    when (filter) {
                        LibraryFilter.ALBUMS -> "Albums you save show here."
                        LibraryFilter.ARTISTS -> "Artists you follow show here."
                        LibraryFilter.PODCASTS -> "Podcasts you follow show here."
                        else -> "Your playlists show here."
                    },
                    Modifier.padding(24.dp),
                    fontSize = 14.sp, color = K.ink2,
                )
            }
        }
        // Each card's open action captures its own item's page, so a tap navigates to that item
        // through nav.
        item(key = "grid") { CardGrid(items.map { it.card { nav.open(it.page) } }) }
        item(key = "end") { Spacer(Modifier.height(0.dp)) }
    }

    // The dialog is hidden before the new playlist is created and its page is opened with the id
    // that newPlaylist returns.
    if (naming) {
        NameDialog(
            onDismiss = { naming = false },
            onDone = { name ->
                naming = false
                nav.open(Page.Playlist(LibraryModel.newPlaylist(name)))
            },
        )
    }

    // Both closing paths also call importer.dismiss(), because the importer outlives the dialog
    // while its progress flow persists.
    if (importing) {
        ImportDialog(
            onDismiss = { importing = false; importer.dismiss() },
            onOpen = { id ->
                importing = false
                importer.dismiss()
                nav.open(Page.Playlist(id))
            },
        )
    }
}

/** A library item as a grid tile. */
private fun LibraryItem.card(onOpen: () -> Unit): Card {
    // Only playlists, albums and artists get a play action; every other kind passes null for it.
    val playable =
        kind == LibraryItem.Kind.PLAYLIST || kind == LibraryItem.Kind.ALBUM || kind == LibraryItem.Kind.ARTIST
    val liked = kind == LibraryItem.Kind.LIKED
    // The five built-in collections get a fixed icon and wash; all other kinds pass null for both.
    val icon = when (kind) {
        LibraryItem.Kind.DOWNLOADS -> Icons.Rounded.Download
        LibraryItem.Kind.LOCAL -> Icons.Rounded.Folder
        LibraryItem.Kind.HISTORY -> Icons.Rounded.History
        LibraryItem.Kind.SMART -> Icons.Rounded.AutoAwesome
        LibraryItem.Kind.EPISODES -> Icons.Rounded.Bookmark
        else -> null
    }
    val wash = when (kind) {
        LibraryItem.Kind.DOWNLOADS -> DownloadsWash
        LibraryItem.Kind.LOCAL -> LocalWash
        LibraryItem.Kind.HISTORY -> historyWash
        LibraryItem.Kind.SMART -> smartWash
        LibraryItem.Kind.EPISODES -> episodesWash
        else -> null
    }

    // The arguments are positional, so their order must match Card's parameter list. The play
    // action wraps the item in a ShelfItem built from its title, subtitle, cover and id.
    return Card(
        id,
        title,
        sub,
        cover,
        round,
        liked,
        onOpen,
        if (playable) {
            { playItem(ShelfItem(title, sub, cover, null, id)) }
        } else {
            null
        },
        icon,
        wash,
    )
}

// ── Dialogs ──────────────────────────────────────────────────────────────────

/** Asks for a new playlist's name, prefilled with [nextPlaylistName]. */
@Composable
private fun NameDialog(onDismiss: () -> Unit, onDone: (String) -> Unit) {
    // The prefill from nextPlaylistName() is computed once when the dialog enters composition, and
    // edits after that are kept in this state.
    var name by remember { mutableStateOf(nextPlaylistName()) }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested only once, when the dialog first appears.
    LaunchedEffect(Unit) { focus.requestFocus() }

    KlangDialog(
        onDismiss = onDismiss,
        title = { Text("New playlist") },
        body = {
            Field(name, { name = it }, Modifier.focusRequester(focus))
        },
        confirm = {
            TextButton(onClick = { onDone(name) }) {
                // Create hands the field text to onDone exactly as typed.
                Text("Create")
            }
        },
        dismiss = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        containerColor = K.menu,
        titleContentColor = K.ink,
        textContentColor = K.ink2,
    )
}

/** Paste a Spotify playlist / album link; resolved through [importer]. */
@Composable
private fun ImportDialog(onDismiss: () -> Unit, onOpen: (String) -> Unit) {
    // The link starts empty each time the dialog is composed anew.
    var link by remember { mutableStateOf("") }
    // The value is null until an import has run, and stays set afterwards until the importer
    // changes it.
    val progress by importer.progress.collectAsState()
    val scope = rememberCoroutineScope()
    // True only when a progress value exists and is not yet finished; null progress counts as not
    // running.
    val running = progress?.let { !it.finished } == true

    // While an import runs, the dialog can't be dismissed.
    val dismissing = onDismiss.takeUnless { running } ?: {}

    // Copied to a local so that null checks smart-cast inside the lambdas below, which the
    // delegated property would not allow.
    val p = progress
    KlangDialog(
        onDismiss = dismissing,
        title = { Text("Import from Spotify") },
        body = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // There are three states. No progress or an error shows the link form, an
                // unfinished run shows live progress, and a finished run without an error shows
                // the result.
                if (p != null && p.error == null) {
                    if (!p.finished) {
                        Text(
                            "Finding the songs of ${p.name}: ${p.done} of ${p.total}",
                            fontSize = 14.sp, color = K.ink,
                        )
                        // The bar is determinate: 12 of 40 songs gives 0.3, and a total of 0 gives
                        // 0 instead of dividing by zero.
                        LinearProgressIndicator(
                            // determinate: songs done of the total
                            progress = { if (p.total == 0) 0f else p.done / p.total.toFloat() },
                            modifier = Modifier.fillMaxWidth(),
                            color = K.coral,
                            trackColor = K.divider,
                        )
                    } else {
                        // Found is counted as the total minus the missed list, so 40 songs with 3
                        // missed reads "37 of 40".
                        val found = p.total - p.missed.size
                        Text(
                            "${p.name} is in your library: $found of ${p.total} songs found.",
                            fontSize = 14.sp, color = K.ink,
                        )
                        if (p.missed.isNotEmpty()) {
                            // At most five missed names are listed; with 8 missed it shows five
                            // names followed by "and 3 more".
                            Text(
                                "Not found: " + p.missed.take(5).joinToString(", ") +
                                    if (p.missed.size > 5) " and ${p.missed.size - 5} more" else "",
                                fontSize = 13.sp, color = K.ink3,
                            )
                        }
                    }
                } else {
                    Text(
                        "Paste the link to a Spotify playlist or album. Klang finds its songs " +
                            "on YouTube Music and makes it a playlist of yours.",
                        fontSize = 14.sp, color = K.ink2,
                    )
                    Field(link, { link = it }, placeholder = "https://open.spotify.com/playlist/…")
                    // The error appears beneath the form, so the user can edit the link and try
                    // again.
                    p?.error?.let {
                        Text(it, fontSize = 13.sp, color = Menus.danger)
                    }
                }
            }
        },
        confirm = {
            when {
                // Order matters here. Once a playlist id exists, Open replaces Import, and while a
                // run is in progress neither button is shown.
                p?.playlistId != null ->
                    TextButton(onClick = { onOpen(p.playlistId) }) {
                        Text("Open")
                    }
                // The import runs in the dialog's coroutine scope and is enabled only for a
                // non-blank link.
                !running ->
                    TextButton(
                        onClick = { scope.launch { importer.import(link) } },
                        enabled = link.isNotBlank(),
                    ) {
                        Text("Import")
                    }
            }
        },
        dismiss = {
            if (!running) {
                // The button is hidden while running and reads Close once a playlist exists,
                // Cancel otherwise.
                TextButton(onClick = onDismiss) { Text(if (p?.playlistId != null) "Close" else "Cancel") }
            }
        },
        containerColor = K.menu,
        titleContentColor = K.ink,
        textContentColor = K.ink2,
    )
}

/** A single-line dialog text field with an optional placeholder, built on [DialogTextField]. */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
) {
    // The outer DialogTextField always fills the width, while the caller's modifier is passed on
    // as fieldModifier. An empty placeholder becomes null, so no placeholder is drawn.
    DialogTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = placeholder.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
        singleLine = true,
        fieldModifier = modifier,
    )
}
