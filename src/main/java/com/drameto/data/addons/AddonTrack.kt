package com.drameto.data.addons

/** A provider-supplied track result. */
data class AddonTrack(
    val id: String,
    val title: String,
    val artist: String,
    val album: String?,
    val durationMs: Long,
    val artwork: String?,
    val streamUrl: String?,
    val format: String
)
