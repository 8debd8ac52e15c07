/*
 * The six looks of the glass surfaces; ui/components/UiComponents.kt maps each to a blur, tint and
 * noise. Stored by constant name.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** The Liquid-Glass option pack: how frosted, clear or tinted the glass surfaces read. */
@Serializable
enum class GlassStyle {
    FROSTED,
    CLEAR,
    HEAVY,
    TINTED,
    SMOKE,
    LIQUID,
}
