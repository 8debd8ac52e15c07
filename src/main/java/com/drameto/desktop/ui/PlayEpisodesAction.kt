/*
 * Starts playback of the shown episode list from position i when invoked.
 */
package com.drameto.desktop.ui

import com.drameto.data.podcasts.PodcastEpisode

class PlayEpisodesAction(private val shown: List<PodcastEpisode>, private val i: Int) :
    () -> Unit {
    override fun invoke() {
        playEpisodes(shown, i)
    }
}
