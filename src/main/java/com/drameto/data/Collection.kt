package com.drameto.data

import com.drameto.data.model.PlaylistPrivacy
import com.drameto.data.model.Song
import kotlinx.serialization.Serializable

/**
 * A playlist, album, or artist page together with its songs.
 *
 * `owned` and `privacy` are optional and default to `null` when unknown.
 */
@Serializable
data class Collection(
    val browseId: String,
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
    val songs: List<Song>,
    val owned: Boolean? = null,
    /** Privacy status, or `null` when unknown. */
    val privacy: PlaylistPrivacy? = null,
)
