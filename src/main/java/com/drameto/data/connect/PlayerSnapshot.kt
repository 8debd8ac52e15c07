package com.drameto.data.connect

import com.drameto.data.library.SongRef

/** What the holder's player is doing. */
data class PlayerSnapshot(
    val playing: Boolean,
    val song: SongRef?,
    val positionMs: Long,
    val durationMs: Long?,
    val volume: Float,
    val index: Int,
    val count: Int,
    val shuffle: Boolean,
    val repeat: Int,
    val upNext: UpNext = UpNext.NONE,
    /** The decoded format, when it is known. */
    val quality: String? = null,
    /** The episode's state, when there is one. */
    val episode: EpisodeState? = null,
)
