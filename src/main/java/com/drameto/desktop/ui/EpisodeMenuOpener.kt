/*
 * Wraps one episode so that a pointer offset alone opens its context menu there.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.geometry.Offset
import com.drameto.data.podcasts.PodcastEpisode

internal class EpisodeMenuOpener(private val episode: PodcastEpisode) : (Offset) -> Unit {
    override fun invoke(at: Offset) {
        openEpisodeMenu(episode, at)
    }
}
