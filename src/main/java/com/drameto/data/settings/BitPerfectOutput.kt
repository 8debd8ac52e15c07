/*
 * The bit-perfect output request of the playback settings. Stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** Whether the player asks the output for bit-perfect playback. */
@Serializable
enum class BitPerfectOutput {
    OFF,
}
