/*
 * The "3D" space effect of the sound settings: off, or moving the sound through the room. Stored
 * by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** The 3D space movement; OFF is the untouched sound that SoundSettings() starts from. */
@Serializable
enum class Space3DSpeed {
    OFF,
    MEDIUM,
}
