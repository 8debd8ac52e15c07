/*
 * Fetches podcast episodes from an Innertube search with a fixed params string and parses the
 * response into PodcastEpisode items.
 */
package com.drameto.data.podcasts

import com.drameto.data.innertube.Innertube

/** podcast episodes matching [query]. */
internal suspend fun searchEpisodes(query: String): List<PodcastEpisode> {
    val root = Innertube.search(query, "EgWKAQJIAWoKEAkQChAFEAMQBA==")
    return PodcastParser.parseEpisodeSearch(root)
}
