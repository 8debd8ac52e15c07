/*
 * Holds one immutable snapshot of the search screen's query, filter, suggestions, results, loading
 * flag and error.
 */
package com.drameto.desktop.ui

import com.drameto.data.model.HomeShelf
import com.drameto.data.model.MoodGenre
import com.drameto.data.model.Song
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.PodcastShow

/**
 * Every field has a default, so an empty constructor call gives the starting state, and being a
 * data class it supports copy for partial updates.
 */
data class SearchState(
    val query: String = "",
    val filter: SearchFilter = SearchFilter.ALL,
    val recent: List<String> = emptyList(),
    val moods: List<MoodGenre> = emptyList(),
    val top: Any? = null,
    val songs: List<Song> = emptyList(),
    val shelves: List<HomeShelf> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val shownFor: String = "",
    val shows: List<PodcastShow> = emptyList(),
    val episodes: List<PodcastEpisode> = emptyList(),
)
