/*
 * How a pick-one-of-several menu opens. Stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** How a little selection menu opens. */
@Serializable
enum class ChoiceMenuStyle {
    SCREEN,
}
