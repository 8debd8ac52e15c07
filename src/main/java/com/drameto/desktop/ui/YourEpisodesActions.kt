/*
 * The click actions of Your Episodes rows that have no counterpart among the episode actions:
 * playing a saved chapter from its start, taking a saved chapter out, and adding an episode to the
 * queue. Each is a small function object, so a row can keep it
 * in remember keyed on what it captures.
 */
package com.drameto.desktop.ui

import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.Player

/** Plays [episode] from where [chapter] starts. */
class OpenChapterAction(private val episode: PodcastEpisode, private val chapter: Podcasts.SavedChapter) : () -> Unit {
    override fun invoke() {
        Podcasts.starting(episode)
        Player.playAllFrom(listOf(episode.toSong()), 0, chapter.startMs)
    }
}

/** Takes [chapter] out of Your Episodes. */
class DismissChapterAction(private val chapter: Podcasts.SavedChapter) : () -> Unit {
    override fun invoke() {
        Podcasts.setChapterSaved(chapter.episode, chapter.startMs, chapter.endMs, chapter.title, chapter.imageUrl, false)
    }
}

/** Adds [episode] to the end of the queue, known as an episode first. */
class EpisodeQueueAction(private val episode: PodcastEpisode) : () -> Unit {
    override fun invoke() {
        Podcasts.starting(episode)
        SongActions.addToQueue(listOf(episode.toSong()))
    }
}
