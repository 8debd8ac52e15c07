/*
 * What colours the background behind the music lists. Stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** The art wash behind the library lists. */
@Serializable
enum class ListBackground {
    AMBIENT,
}
