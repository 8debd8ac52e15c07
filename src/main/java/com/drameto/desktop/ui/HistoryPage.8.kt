/*
 * Shows a smart playlist page. It collects play history, liked songs, saved smart playlists,
 * downloads and playlists as Compose state, evaluates the page's rules against those facts, and
 * lists the matching songs in a lazy column with selection and a play context.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.drameto.data.download.Downloads
import com.drameto.data.history.History
import com.drameto.data.library.LibraryStore
import com.drameto.data.library.SmartPlaylists
import com.drameto.desktop.play.PlayContext

@Composable
fun SmartPage(id: String) {
    val records by History.records.collectAsState()
    val liked by LibraryStore.liked.collectAsState()
    val smartPlaylists by LibraryStore.smartPlaylists.collectAsState()
    val downloadEntries by Downloads.entries.collectAsState()
    val playlists by LibraryStore.playlists.collectAsState()
    // Without a saved smart playlist for this id, fall back to the built-in most-played list.
    val own = smartPlaylists.find { it.id == id }
    val name = own?.name ?: "Most played this month"
    val rules = own?.rules ?: MOST_PLAYED_THIS_MONTH
    // The song list is rebuilt only when a key changes, so rule edits or updates to history,
    // likes, downloads or playlists re-run the rules.
    val songs = remember(records, liked, downloadEntries, playlists, rules) {
        val facts = SmartPlaylists.Facts(records, liked, downloadEntries, playlists)
        smartSongs(rules, facts).map { it.toSong() }
    }
    val selection = rememberSelection(songs)
    // Playback started here is tagged as a playlist with this page's id and resolved name.
    val context = PlayContext(name, id, PlayContext.Kind.PLAYLIST)
    val list = rememberPageList(Page.Smart(id))
    LazyColumn(Modifier.fillMaxSize(), list) {
        smartPageContent(name, songs, selection, context, own)
    }
}
