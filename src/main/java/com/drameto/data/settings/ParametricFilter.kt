package com.drameto.data.settings

import kotlinx.serialization.Serializable

/**
 * A single parametric EQ band.
 */
@Serializable
public data class ParametricFilter(
    val type: FilterType,
    val freqHz: Float,
    val gainDb: Float,
    val q: Float,
)
