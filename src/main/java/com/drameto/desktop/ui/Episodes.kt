/*
 * Small episode helpers the podcast pages share: play a list of episodes from one of them (resuming
 * where that one was left), open an episode's context menu, and the label of the download button
 * for a set of songs.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.geometry.Offset
import com.drameto.data.download.Downloads
import com.drameto.data.model.Song
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.Player

/**
 * Plays [episodes] as the queue from [i]. The chosen episode is announced to Podcasts first, so it
 * counts as an episode and has a progress entry; an unfinished one resumes where it was left.
 */
fun playEpisodes(episodes: List<PodcastEpisode>, i: Int) {
    val episode = episodes[i]
    Podcasts.starting(episode)
    val left = Podcasts.progress.value[episode.videoId]
    val ms = if (left != null && !left.finished) left.positionMs else 0L
    Player.playAllFrom(episodes.map { it.toSong() }, i, ms)
}

/** Opens the song menu for [episode] at [at] (window coordinates). */
fun openEpisodeMenu(episode: PodcastEpisode, at: Offset) {
    SongMenus.show(listOf(episode.toSong()), at)
}

/**
 * The download button's label for [songs]: null when none of them can be downloaded, "Download"
 * while some are missing, and "Remove download" once all are kept or coming.
 */
fun downloadLabel(songs: List<Song>): String? {
    val selection = Downloads.selection(songs)
    if (selection.wanted.isEmpty()) return null
    return if (keptOrComing(selection).size == selection.wanted.size) "Remove download" else "Download"
}
