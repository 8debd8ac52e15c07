/*
 * Seven reverb choices, each tying a label to one of the platform's PresetReverb constants, held
 * as a Short; OFF maps to PRESET_NONE. Labels don't mirror names: MEDIUM_ROOM shows as "Room".
 */
package com.drameto.data.settings

import android.media.audiofx.PresetReverb
import kotlinx.serialization.Serializable

/**
 * The room behind the sound: one of the platform's standard reverb presets, nothing hand-tuned.
 */
@Serializable
enum class ReverbLevel(val label: String, val preset: Short) {
    OFF("Off", PresetReverb.PRESET_NONE),
    SMALL_ROOM("Small room", PresetReverb.PRESET_SMALLROOM),
    MEDIUM_ROOM("Room", PresetReverb.PRESET_MEDIUMROOM),
    LARGE_ROOM("Large room", PresetReverb.PRESET_LARGEROOM),
    MEDIUM_HALL("Hall", PresetReverb.PRESET_MEDIUMHALL),
    LARGE_HALL("Large hall", PresetReverb.PRESET_LARGEHALL),
    PLATE("Plate", PresetReverb.PRESET_PLATE),
}
