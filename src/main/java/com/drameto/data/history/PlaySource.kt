/*
 * Describes where a play came from as a serializable value: a required kind, with an optional id,
 * display name, subtitle and thumbnail.
 */
package com.drameto.data.history

import kotlinx.serialization.Serializable

/**
 * Where a play came from. [id] is null when the source has nothing to link to.
 */
@Serializable
data class PlaySource(
    val kind: Kind,
    val id: String? = null,
    val name: String = "",
    val subtitle: String? = null,
    val thumbnailUrl: String? = null,
) {
    /**
     * Kind is encoded along with PlaySource because it is one of its fields; its six values
     * classify the source.
     */
    @Serializable
    enum class Kind { ALBUM, PLAYLIST, ARTIST, RADIO, SHOW, SONG }
}
