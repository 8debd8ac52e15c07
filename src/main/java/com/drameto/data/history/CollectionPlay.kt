/*
 * Serializable record of a collection's display text, optional thumbnail and list of plays.
 */
package com.drameto.data.history

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input when decoding.
 */
@Serializable
data class CollectionPlay(
    val browseId: String,
    val title: String,
    val subtitle: String = "",
    val thumbnailUrl: String? = null,
    val playedAt: List<Long> = emptyList(),
)
