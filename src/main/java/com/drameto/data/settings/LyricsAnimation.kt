/*
 * How the synced lyrics sweep from line to line. Stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** The synced lyrics' line-to-line animation. */
@Serializable
enum class LyricsAnimation {
    FLUID,
}
