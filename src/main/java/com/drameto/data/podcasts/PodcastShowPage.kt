package com.drameto.data.podcasts

/** A show's header metadata plus a page of its episodes. */
data class PodcastShowPage(
    val show: PodcastShow,
    val episodes: List<PodcastEpisode>,
    val continuation: String?,
)
