/*
 * Each audio quality tier pairs a display label and summary with a lossy bitrate cap in kbps.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/**
 * How much bandwidth Klang is willing to spend on audio: each tier caps the lossy bitrate at
 * [maxKbps], and MAX leaves the cap unlimited.
 */
@Serializable
enum class AudioQuality(val label: String, val summary: String, val maxKbps: Int) {
    LOW("Low", "About 64 kbps", 64),
    NORMAL("Normal", "About 128 kbps", 128),
    HIGH("High", "Opus up to 160 kbps", 160),
    /**
     * Int.MAX_VALUE serves as the unlimited cap, so no Int bitrate can exceed it.
     */
    MAX("Lossless", "Best available lossless from add-ons, with a lossy fallback", Int.MAX_VALUE),
    ;
}
