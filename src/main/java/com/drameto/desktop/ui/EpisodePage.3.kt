/*
 * Renders one podcast episode's action row inside a lazy list and holds the setter for the episode
 * tab. Playback and saving act on the episode, while download state and the song menu use its Song
 * wrapped in a one-item list. Click handlers are remembered, so recomposition reuses them until
 * their keys change.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drameto.data.model.Song
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.Podcasts

// Action row of an episode: play, download toggle, save toggle and the song menu.
@Composable
@Suppress("ParameterWrapping", "WildcardImport")
fun LazyItemScope.EpisodeItem(
    episode: PodcastEpisode,
    song: Song,
    isSaved: Boolean,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Plays a queue that holds only this episode, starting at index 0.
        PlayDisc(
            size = 56.dp,
            contentDescription = "Play ${episode.title}",
            onClick =
                remember(episode) {
                    { playEpisodes(listOf(episode), 0) }
                },
        )
        // A null label hides the download button. The exact text "Download" shows the download
        // icon, and any other label shows the done icon.
        downloadLabel(listOf(song))?.let { label ->
            Glyph(
                icon = if (label == "Download") Icons.Rounded.Download else Icons.Rounded.DownloadDone,
                label = label,
                size = 28.dp,
                box = 44.dp,
                onClick =
                    remember(song) {
                        { SongActions.toggleDownload(listOf(song)) }
                    },
            )
        }
        // The handler is also keyed on isSaved, so it always writes the opposite of the state
        // shown. Keyed on the episode alone, it would keep the first value it captured.
        Glyph(
            icon = if (isSaved) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder,
            label = if (isSaved) "Remove from Your Episodes" else "Add to Your Episodes",
            active = isSaved,
            size = 28.dp,
            box = 44.dp,
            onClick =
                remember(episode, isSaved) {
                    { Podcasts.setSaved(episode, !isSaved) }
                },
        )
        // The menu gets the same one-song list as the download toggle.
        SongMenuButton(songs = listOf(song))
    }
}

// Switches the selected episode tab.
private fun episodeTabSelected(
    t: EpisodeTab,
    tabDelegate: MutableState<EpisodeTab>,
) {
    // Writing the MutableState's value makes Compose recompose whatever reads it.
    tabDelegate.value = t
}
