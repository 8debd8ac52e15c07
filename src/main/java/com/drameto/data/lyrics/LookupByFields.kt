/*
 * Runs a search request on the cleaned title and artist, returning a failed Result instead of
 * throwing when the request fails.
 */
package com.drameto.data.lyrics

import kotlinx.serialization.json.JsonElement

/** Search by the cleaned title and artist. */
private suspend fun lookupByFields(cleaned: TrackNameCleaner.Cleaned): Result<JsonElement> =
    runCatching {
        LyricsRepository.request(
            "search",
            "track_name" to cleaned.title,
            "artist_name" to cleaned.artist,
        )
    }
