/*
 * Builds one Home seed for a followed artist by fetching and parsing its browse page, filtering
 * the page's songs and asking for recommendations off the first one. Any failure other than
 * cancellation is logged and turned into null, so one unreadable artist drops out of Home without
 * failing the rest.
 */
package com.drameto.data

import com.drameto.data.innertube.Innertube
import com.drameto.data.innertube.InnertubeParser
import com.drameto.data.reco.HomeSeed
import com.drameto.data.reco.Recommendations
import com.drameto.data.releases.NewReleases
import java.util.concurrent.CancellationException

internal class SeedArtistLoader(
    private val followed: NewReleases.Followed,
) {
    /** @return the seed — or `null` when this artist can't be read right now. */
    suspend fun load(): HomeSeed.Artist? =
        try {
            val page = InnertubeParser.parseArtistPage(Innertube.browse(followed.browseId))
            // The filtered list is both the seed's catalogue and the source of the radio's
            // starting track; when it is empty, radio becomes an empty list.
            val catalogue = ContentFilter.songs(page.songs)
            // Radio is seeded off this artist's own top song.
            val radio =
                catalogue.firstOrNull()
                    ?.let { runCatching { Recommendations.youtube(it.videoId) }.getOrNull() }
                    .orEmpty()
            HomeSeed.Artist(
                followed.browseId,
                // Prefer the page's name, fall back to the followed entry's.
                page.name ?: followed.name,
                catalogue,
                radio,
            )
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic catch so a cancelled load stops instead of being
            // logged and reported as null.
            throw e
        } catch (e: Exception) {
            DebugLog.w("MusicRepository", "Couldn't seed Home from ${followed.name}", e)
            null
        }
}
