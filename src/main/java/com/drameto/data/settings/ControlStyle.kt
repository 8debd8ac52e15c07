/*
 * Layout of the floating playback controls on Now Playing. Stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** The player's transport row style. */
@Serializable
enum class ControlStyle {
    ORBIT,
}
