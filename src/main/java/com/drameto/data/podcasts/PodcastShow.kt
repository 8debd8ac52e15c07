/*
 * Holds a podcast show's identity and display metadata for kotlinx.serialization; only browseId
 * and title are required.
 */
package com.drameto.data.podcasts

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding: author becomes empty, the others null.
 */
@Serializable
data class PodcastShow(
    val browseId: String,
    val title: String,
    /** The publisher/host name. */
    val author: String = "",
    val authorBrowseId: String? = null,
    val thumbnailUrl: String? = null,
    val description: String? = null,
)
