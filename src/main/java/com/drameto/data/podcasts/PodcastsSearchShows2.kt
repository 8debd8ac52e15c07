/*
 * Follows the episode search path with a different params string, and parses the results as shows.
 */
package com.drameto.data.podcasts

import com.drameto.data.innertube.Innertube

/** Podcast shows matching [query].  */
internal suspend fun searchShows(query: String): List<PodcastShow> {
    val root = Innertube.search(query, "EgWKAQJQAWoKEAkQChAFEAMQBA==")
    return PodcastParser.parseShowSearch(root)
}
