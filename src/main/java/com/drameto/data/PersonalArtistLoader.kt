/*
 * Turns a top-history entry into an explore-feed artist, holding a semaphore permit for the whole
 * lookup to cap concurrent network work. The id comes from a shared cache keyed by entry key, else
 * a fresh lookup that fills the cache.
 */
package com.drameto.data

import com.drameto.data.history.TopEntry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Builds one personal artist entry for [entry]: resolves its artist id (cached by [TopEntry.key])
 * and the artist's thumbnail. [slots] limits how many of these run at once.
 */
suspend fun loadPersonalArtist(slots: Semaphore, entry: TopEntry): ExploreFeed.Artist? {
    slots.withPermit {
        return try {
            // No song means no artist to resolve, so null is returned.
            val song = entry.song ?: return null
            val id = MusicRepository.personalArtistIds[entry.key]
                ?: MusicRepository.artistIdFor(song)?.also {
                    // Keep the id cache small: drop it once it grows past 100 entries.
                    if (MusicRepository.personalArtistIds.size > 100) MusicRepository.personalArtistIds.clear()
                    MusicRepository.personalArtistIds[entry.key] = it
                }
                ?: return null
            // A failed artist page only costs the thumbnail.
            val thumbnailUrl = try {
                MusicRepository.personalArtistPage(id).thumbnailUrl
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            ExploreFeed.Artist(id, entry.title, thumbnailUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
}
