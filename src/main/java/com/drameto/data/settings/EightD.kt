/*
 * The "8D" effect of the sound settings: off, or panning the sound around the head. Stored by
 * constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** The 8D rotation; OFF is the untouched sound that SoundSettings() starts from. */
@Serializable
enum class EightD {
    OFF,
    MEDIUM,
}
