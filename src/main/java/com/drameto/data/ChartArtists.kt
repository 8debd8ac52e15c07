/*
 * Returns chart artists for a country, falling back to the global charts when no country is given,
 * the local request fails, or it yields nothing; global failures reach the caller.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import java.util.concurrent.CancellationException

internal suspend fun chartArtists(country: String?): List<ExploreFeed.Artist> {
    val local = country?.let { c ->
        try {
            ExploreFeed.artistsOf(InnertubeParser.parseHome(Innertube.charts(c)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }.orEmpty()
    if (local.isNotEmpty()) return local
    // Fall back to the global charts
    return ExploreFeed.artistsOf(InnertubeParser.parseHome(Innertube.charts(null)))
}
