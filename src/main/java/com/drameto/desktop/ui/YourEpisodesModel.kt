/*
 * What the Your Episodes page lists: the saved and downloaded episodes Podcasts knows, with every
 * saved chapter as an item of its own, newest first.
 */
package com.drameto.desktop.ui

import com.drameto.data.podcasts.Podcasts

/**
 * Your Episodes as one list: [Podcasts.yourEpisodes] for the downloaded ids given, with each saved
 * chapter as an item of its own, newest first.
 */
fun yourEpisodesItems(downloadedIds: Set<String>): List<Podcasts.Mine> =
    (Podcasts.yourEpisodes(downloadedIds) + Podcasts.chapters.value.map { Podcasts.Mine(it.episode, it, it.savedAt) })
        .sortedByDescending { it.savedAt }
