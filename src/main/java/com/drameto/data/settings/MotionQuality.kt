/*
 * Serializable presets, ordered lightest to heaviest, each pairing a user-facing label with a size
 * cap and a bitrate target.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/**
 * How heavy the "use motion instead of a static image" artwork should be.
 *
 * @param maxPx longest edge to re-encode to.
 * @param maxBitrate target video bitrate for the re-encode.
 */
@Serializable
public enum class MotionQuality(
    public val label: String,
    public val maxPx: Int,
    public val maxBitrate: Int,
) {
    LOW("Low", 768, 1_500_000),
    MEDIUM("Medium", 1080, 4_000_000),
    /**
     * Heaviest preset: 16 Mbps, four times MEDIUM's bitrate.
     */
    HIGH("High", 2732, 16_000_000),
}
