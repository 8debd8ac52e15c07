package com.drameto.data.connect

import kotlinx.serialization.Serializable

/**
 * An episode's reported playback state: its speed and whether it
 * carries video.
 */
@Serializable
data class EpisodeState(
    val speed: Float,
    val video: Boolean,
    val live: Boolean = false,
)
