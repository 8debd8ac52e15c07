/*
 * Holds the graphic equalizer of this device: the on switch, one gain per band of EQ_BANDS_HZ,
 * and the bass, treble and balance controls. Stored under the catalogue's equalizer.* paths.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** The 15-band equalizer; the defaults are off and flat. */
@Serializable
data class EqualizerSettings(
    val enabled: Boolean = false,
    /** Gain in dB per entry of [EQ_BANDS_HZ], -12..12. */
    val bands: List<Float> = List(EQ_BANDS_HZ.size) { 0f },
    /** Bass shelf in dB, -12..12. */
    val bassDb: Float = 0f,
    /** Treble shelf in dB, -12..12. */
    val trebleDb: Float = 0f,
    /** Left/right balance, -1 (left) .. 1 (right). */
    val balance: Float = 0f,
)
