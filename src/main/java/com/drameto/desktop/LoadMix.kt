/*
 * Fills a Player.Reading with mix data for the move from one song to the next.
 */
package com.drameto.desktop

import com.drameto.data.model.Song

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Reads the ending of the current song and the opening of the next one
 * concurrently, stores both in the reading and then marks it as read.
 */
internal suspend fun CoroutineScope.loadMix(
    reading: Player.Reading,
    song: Song,
    duration: Long,
    next: Song,
) {
    // Both reads start before either is awaited, so they overlap.
    val end = async { mixEnding(song, duration) }
    val start = async { mixOpening(next) }

    // An exception from either read is rethrown here, leaving read unset.
    reading.ending = end.await()
    reading.opening = start.await()
    // Set last, so read is true only after both fields are stored.
    reading.read = true
}
