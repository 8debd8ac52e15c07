/*
 * One play in the listening history: the song as it was shown, when it was played, how long it
 * was heard, and where the row came from (this device, another device live, or the account).
 */
package com.drameto.data.history

import com.drameto.data.model.Song
import kotlinx.serialization.Serializable

/**
 * A history row.
 *
 * @param playedAt when the play started, epoch ms; with [videoId] (and [device]) it keys the play
 * @param listenedMs how long the song was actually heard
 * @param podcast true for a podcast episode
 * @param source where the play came from; null for rows that did not record it
 * @param synced true once the account holds this play
 * @param ended true once the play finished (or was stopped), so sync need not wait for it
 * @param live true for a play another device just reported, kept until the account brings it
 * @param fromAccount true for a row backfilled from the account's history
 * @param device the device that made the play, when known
 */
@Serializable
data class PlayRecord(
    val videoId: String,
    val title: String,
    val artist: String,
    val thumbnailUrl: String? = null,
    val durationText: String? = null,
    val albumName: String? = null,
    val playedAt: Long,
    val listenedMs: Long = 0L,
    val explicit: Boolean? = null,
    val artistId: String? = null,
    val podcast: Boolean = false,
    val source: PlaySource? = null,
    val synced: Boolean = false,
    val ended: Boolean = false,
    val live: Boolean = false,
    val fromAccount: Boolean = false,
    val device: String? = null,
) {
    /** The song to play this row again. */
    fun toSong(): Song = Song(
        videoId, title, artist, thumbnailUrl, durationText, artistId,
        albumName = albumName, isExplicit = explicit,
    )
}
