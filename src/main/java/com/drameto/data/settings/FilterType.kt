/*
 * The shape of one parametric EQ band (see ParametricFilter). Stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** A parametric band's filter shape: a bell around its frequency, or a shelf below or above it. */
@Serializable
enum class FilterType {
    PEAK,
    LOW_SHELF,
    HIGH_SHELF,
}
