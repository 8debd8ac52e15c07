/*
 * Describes one stream offer and derives from it a lossless flag, an HLS or DASH MIME type and a
 * file extension.
 */
package com.drameto.data.addons

/** One stream offer from an installed add-on. */
data class AddonStream(
    val url: String,
    val codec: String,
    val transport: String?,
    val bits: Int?,
    val sampleRate: Int?,
    val kbps: Int?,
    val addonId: String = "",
    val provider: String = "",
    val trackId: String = "",
    /** The quality tier reported by the add-on. */
    val tier: String = "",
) {
    /**
     * Matches exact codec strings only, so "FLAC" in upper case counts as lossy.
     */
    val lossless: Boolean get() = codec in setOf("flac", "alac", "pcm", "wav")

    /** The container type for adaptive transports, or null. */
    val mimeType: String?
        get() = when (transport) {
            "hls" -> "application/x-mpegURL"
            "dash" -> "application/dash+xml"
            else -> null
        }

    /**
     * Null for any codec outside this table, including case variants.
     */
    val extension: String?
        get() = when (codec) {
            "flac" -> "flac"; "alac" -> "m4a"; "aac" -> "m4a"; "mp3" -> "mp3"
            "wav", "pcm" -> "wav"; "opus" -> "ogg"; else -> null
        }
}
