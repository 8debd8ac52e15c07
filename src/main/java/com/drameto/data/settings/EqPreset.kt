/*
 * The equalizer presets a phone offers (the standard Android set, given on its five bands at 60,
 * 230, 910, 3600 and 14000 Hz), each spread onto the 15 bands of EQ_BANDS_HZ by resampleBands.
 */
package com.drameto.data.settings

/** The five band centres the presets are given on. */
private val PRESET_BANDS_HZ = listOf(60f, 230f, 910f, 3600f, 14000f)

/**
 * A named equalizer curve. [bands] has one gain per entry of [EQ_BANDS_HZ], so a preset is
 * "on" exactly while the stored bands equal it.
 */
enum class EqPreset(val label: String, fiveBand: List<Float>) {
    NORMAL("Normal", listOf(3f, 0f, 0f, 0f, 3f)),
    CLASSICAL("Classical", listOf(5f, 3f, -2f, 4f, 4f)),
    DANCE("Dance", listOf(6f, 0f, 2f, 4f, 1f)),
    FLAT("Flat", listOf(0f, 0f, 0f, 0f, 0f)),
    FOLK("Folk", listOf(3f, 0f, 0f, 2f, -1f)),
    HEAVY_METAL("Heavy metal", listOf(4f, 1f, 9f, 3f, 0f)),
    HIP_HOP("Hip hop", listOf(5f, 3f, 0f, 1f, 3f)),
    JAZZ("Jazz", listOf(4f, 2f, -2f, 2f, 5f)),
    POP("Pop", listOf(-1f, 2f, 5f, 1f, -2f)),
    ROCK("Rock", listOf(5f, 3f, -1f, 3f, 5f)),
    ;

    val bands: List<Float> = resampleBands(fiveBand, PRESET_BANDS_HZ)
}
