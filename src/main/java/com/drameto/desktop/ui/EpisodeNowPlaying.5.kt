/*
 * Renders an episode's text lines inside the caller's column, using colour shades from K to rank
 * them from heading to fine print.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.drameto.data.model.Song
import com.drameto.data.podcasts.PodcastEpisode

// Card content for the "About the episode" block: the title, the published date and duration
// line, and the optional description.

@Composable
private fun ColumnScope.EpisodeAboutContent(
    song: Song,
    episode: PodcastEpisode,
    description: String?,
) {
    Text("About the episode", color = K.ink, fontWeight = FontWeight.Bold)
    Text(song.title, color = K.ink, fontWeight = FontWeight.SemiBold)
    // Null fields are dropped before joining, so a lone duration shows without a separator, and
    // when both are null the empty result emits no Text.
    listOfNotNull(episode.published, episode.durationText)
        .joinToString(" · ")
        .takeIf { it.isNotBlank() }
        ?.let { Text(it, color = K.ink3, fontSize = 13.sp) }
    // Null or blank descriptions add nothing, and long ones are cut to six lines with an ellipsis.
    description?.takeIf { it.isNotBlank() }?.let {
        Text(it, color = K.ink2, fontSize = 13.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
    }
}
