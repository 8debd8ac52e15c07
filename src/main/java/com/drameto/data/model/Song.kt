/*
 * The one song type every page, queue and store passes around: a YouTube Music track or video,
 * or a local file, podcast episode, audiobook chapter or radio station carried in the same shape.
 */
package com.drameto.data.model

import com.drameto.data.history.PlaySource
import kotlinx.serialization.Serializable

/**
 * A playable item.
 *
 * @param videoId the id the player resolves: a YouTube video id, or a `local:`/`book:`/radio/
 *   Subsonic id for other sources
 * @param artist the credit line as shown, e.g. "A, B feat. C"
 * @param durationText "m:ss" or "h:mm:ss", null when unknown
 * @param isExplicit null when the source did not say
 * @param isVideo true for a music video (or other clip) rather than an album track
 * @param playSource where the play came from, kept with the queued song
 * @param queueTier which part of the queue the song sits in
 * @param smartShuffle true for songs that smart shuffle added
 * @param playCountText the catalogue's plays/views label, e.g. "1.2M plays"
 */
@Serializable
data class Song(
    val videoId: String,
    val title: String,
    val artist: String,
    val thumbnailUrl: String? = null,
    val durationText: String? = null,
    val artistId: String? = null,
    val albumName: String? = null,
    val albumId: String? = null,
    val isExplicit: Boolean? = null,
    val isVideo: Boolean = false,
    val playSource: PlaySource? = null,
    val queueTier: QueueTier = QueueTier.CONTEXT,
    val smartShuffle: Boolean = false,
    val playCountText: String? = null,
) {
    /** The lead artist of [artist] (before ",", " & ", " feat", " ft.", " x "); null when blank. */
    val mainArtistName: String?
        get() = artist.substringBefore(",").substringBefore(" & ").substringBefore(" feat")
            .substringBefore(" ft.").substringBefore(" x ").trim().ifBlank { null }

    /** The browse id of the lead artist's page. */
    val mainArtistBrowseId: String? get() = artistId

    /** The id of the album, playlist or other source the song was started from. */
    val playbackSourceId: String? get() = playSource?.id

    /** The album title, under the name the now-playing links use. */
    val album: String? get() = albumName

    /** A link to this song on YouTube Music. */
    val shareUrl: String get() = "https://music.youtube.com/watch?v=$videoId"

    /** A link to the artist's (or podcast's) page; the song's own link when neither is known. */
    val artistShareUrl: String
        get() = (artistId ?: albumId)?.let { "https://music.youtube.com/browse/$it" } ?: shareUrl
}
