/*
 * Serializable record of a hidden artist, matched by its normalized name.
 */
package com.drameto.data.library

import kotlinx.serialization.Serializable

// An artist the user has chosen to hide. `browseId` is optional; `key` is the
// artist name normalized via [HiddenList.normalize].
@Serializable
data class HiddenArtist(
    val name: String,
    val browseId: String? = null,
    val hiddenAt: Long = 0L,
) {
    /**
     * Getter-only, so not serialized; recomputed from name on every read.
     */
    val key: String get() = HiddenList.normalize(name)
}
