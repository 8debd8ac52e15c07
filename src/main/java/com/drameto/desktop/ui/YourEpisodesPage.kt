/*
 * Your Episodes: the episodes saved to it and the downloaded ones known from their progress, with
 * the saved chapters among them, newest first. Episode rows play the list's episodes from the one
 * clicked; chapter rows play their episode from the chapter's start.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drameto.data.download.DownloadState
import com.drameto.data.download.Downloads
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext

@Composable
fun YourEpisodesPage() {
    val nav = LocalNav.current
    val progress = Podcasts.progress.collectAsState()
    val saved by Podcasts.saved.collectAsState()
    val chapters by Podcasts.chapters.collectAsState()
    val downloads by Downloads.entries.collectAsState()
    val items = remember(saved, chapters, downloads, progress.value) {
        yourEpisodesItems(downloads.values.filter { it.state == DownloadState.DONE }.mapTo(HashSet()) { it.song.videoId })
    }
    // The episode rows' own list, which their play disc plays from.
    val episodes = remember(items) { items.filter { it.chapter == null }.map { it.episode } }
    val context = PlayContext("Your Episodes", "episodes", PlayContext.Kind.LIBRARY)
    LazyColumn(Modifier.fillMaxSize(), rememberPageList(Page.YourEpisodes)) {
        coverHeader(
            "Playlist", "Your Episodes", null, false,
            "Klang · " + yourEpisodesCount(episodes.size, items.size - episodes.size),
            Icons.Rounded.Bookmark, episodesWash,
        )
        item(key = "actions") {
            // Plays and shuffles the episode rows, as the sibling list pages do with their songs.
            val songs = episodes.map { it.toSong() }
            ActionRow(
                context, songs.isNotEmpty(),
                { Player.playAll(songs, 0, context) },
                { Player.shuffleAll(songs, context) },
                null,
                { anchor -> SongMenus.showList(songs, anchor, "Your Episodes") },
            )
        }
        if (items.isEmpty()) item(key = "empty") {
            EmptyHint("Episodes and chapters you save, and the episodes you download, show up here.")
        }
        items(items.size, key = { i -> items[i].chapter?.key ?: ("e-" + items[i].episode.videoId) }) { i ->
            YourEpisodesItem(items, nav, episodes, progress)(this, i)
        }
        item(key = "end") { Spacer(Modifier.height(80.dp)) }
    }
}
