package com.drameto.desktop

import com.drameto.data.model.Song

/** Whether this duration report is for the given song and carries a positive length. */
internal fun isSongReady(song: Song, pair: Pair<String, Long>): Boolean =
    pair.first == song.videoId && pair.second > 0
