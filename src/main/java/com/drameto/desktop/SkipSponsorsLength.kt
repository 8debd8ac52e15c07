package com.drameto.desktop

import com.drameto.data.model.Song
import kotlinx.coroutines.flow.first

/** Waits until a positive length is reported for this song and returns it. */
suspend fun skipSponsorsLength(song: Song): Long =
    Player.durationOf.first { (id, ms) -> id == song.videoId && ms > 0 }.second
