/*
 * Toggles an episode's played mark: missing or unfinished progress marks it played, and finished
 * progress unmarks it.
 */
package com.drameto.desktop.ui

import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.Podcasts

class MarkPlayedAction(private val episode: PodcastEpisode, private val progress: Podcasts.Progress?) :
    () -> Unit {
    override fun invoke() {
        Podcasts.markPlayed(episode, progress?.finished != true)
    }
}
