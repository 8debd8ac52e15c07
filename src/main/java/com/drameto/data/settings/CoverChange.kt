/*
 * How the now-playing cover changes when the song changes. Stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** The now-playing cover transition on a song change. */
@Serializable
enum class CoverChange {
    FADE,
}
