/*
 * Opens an episode page, first telling Podcasts the episode is starting, then navigating to it by
 * its video id.
 */
package com.drameto.desktop.ui

import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.Podcasts

class OpenEpisodeAction(private val episode: PodcastEpisode, private val nav: Nav) : () -> Unit {
    override fun invoke() {
                Podcasts.starting(episode)
                nav.open(Page.Episode(episode.videoId))
            }
}
