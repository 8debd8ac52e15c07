package com.drameto.desktop

import com.drameto.data.model.Song

import kotlinx.coroutines.flow.first

/**
 * How long this song lasts, in seconds, as the player reports it.
 * Waits for the first positive duration reported for this song.
 */
internal suspend fun wantedDurationSeconds(song: Song): Double =
    Player.durationOf.first { isSongReady(song, it) }.second / 1000.0
