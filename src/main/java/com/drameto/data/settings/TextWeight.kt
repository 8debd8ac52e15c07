/*
 * The default weight of body text in the theme settings. Stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** Default body-copy weight. */
@Serializable
enum class TextWeight {
    MEDIUM,
}
