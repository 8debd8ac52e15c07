/*
 * Alignment of the lyric text. Stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** Where the lyric lines sit across the pane. */
@Serializable
enum class LyricsAlign {
    LEFT,
}
