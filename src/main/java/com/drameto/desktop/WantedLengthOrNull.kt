/*
 * Wraps the watch queue lookup so callers get null instead of an exception.
 */
package com.drameto.desktop

import com.drameto.data.model.Song

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The watch queue length of the song, or null if reading it failed. */
internal suspend fun wantedLengthOrNull(song: Song): Double? = runCatching {
    // Runs the network read on the IO dispatcher; runCatching turns any thrown failure into null.
    withContext(Dispatchers.IO) { watchQueueDuration(song) }
}.getOrNull()
