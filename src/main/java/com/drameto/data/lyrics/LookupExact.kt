/*
 * Asks for one exact match on the cleaned title, artist and duration, returning a failed Result
 * instead of throwing.
 */
package com.drameto.data.lyrics

import kotlinx.serialization.json.JsonObject

/** Ask once for the exact cleaned fields, with the length in whole seconds. */
private suspend fun lookupExact(cleaned: TrackNameCleaner.Cleaned, durationS: Double): Result<JsonObject?> =
    runCatching {
        // toLong truncates the duration, so 215.9 seconds is sent as "215".
        val response = LyricsRepository.request(
            "get",
            "track_name" to cleaned.title,
            "artist_name" to cleaned.artist,
            "duration" to durationS.toLong().toString(),
        )

        // Null when the response is not an object.
        response as? JsonObject
    }
