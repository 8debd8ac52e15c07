/*
 * A playlist kept on this device: one of Klang's own, or a local copy of a Spotify or YouTube
 * playlist.
 */
package com.drameto.data.library

import kotlinx.serialization.Serializable

/**
 * A local playlist.
 *
 * @param spotifyId set while the list is a copy of a Spotify playlist
 * @param spotifyRevision the Spotify revision the copy was made from
 * @param youtubeId set while the list is a copy of a YouTube Music playlist
 * @param account the YouTube account (e-mail) the copy belongs to
 */
@Serializable
data class LocalPlaylist(
    val id: String,
    val name: String,
    val songs: List<SongRef>,
    val createdAt: Long = System.currentTimeMillis(),
    val spotifyId: String? = null,
    val spotifyRevision: String? = null,
    val youtubeId: String? = null,
    val account: String? = null,
    val coverUrl: String? = null,
) {
    /** True while the list is a copy of another service's playlist; editing it clears the source
     *  ids, which makes it Klang's own. */
    val imported: Boolean get() = spotifyId != null || youtubeId != null
}
