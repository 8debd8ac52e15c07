/*
 * A serializable record of a saved browse entry; savedAt defaults to creation time, in epoch
 * milliseconds.
 */
package com.drameto.data.library

import kotlinx.serialization.Serializable

@Serializable
data class SavedList(
    val browseId: String,
    val title: String,
    val subtitle: String = "",
    val thumbnailUrl: String? = null,
    val savedAt: Long = System.currentTimeMillis(),
)
