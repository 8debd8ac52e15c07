/*
 * The stored form of a song inside likes, Klang playlists, downloads and sync messages: enough to
 * show the row and play it again.
 */
package com.drameto.data.library

import com.drameto.data.model.Song
import kotlinx.serialization.Serializable

/**
 * A saved reference to a song.
 *
 * @param addedAt when the song was added to its list (liked, or put in a playlist); null when not
 *   known
 * @param setVideoId YouTube's per-row id inside a playlist, needed to move or remove that row there
 * @param localPath a file on this device holding the song, never sent to other devices
 */
@Serializable
data class SongRef(
    val videoId: String,
    val title: String,
    val artist: String,
    val thumbnailUrl: String? = null,
    val durationText: String? = null,
    val albumName: String? = null,
    val explicit: Boolean? = null,
    val addedAt: Long? = null,
    val setVideoId: String? = null,
    val localPath: String? = null,
) {
    /** The playable song this reference stands for. */
    fun toSong(): Song = Song(
        videoId, title, artist, thumbnailUrl, durationText,
        albumName = albumName, isExplicit = explicit,
    )

    companion object {
        /** A reference to [song], with no added time. */
        fun of(song: Song): SongRef = SongRef(
            song.videoId, song.title, song.artist, song.thumbnailUrl,
            song.durationText, song.albumName, song.isExplicit,
        )

        /** A reference to [song] stamped as added now. */
        fun added(song: Song): SongRef = of(song).copy(addedAt = System.currentTimeMillis())
    }
}
