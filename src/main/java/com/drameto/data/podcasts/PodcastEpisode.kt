/*
 * Holds one podcast episode together with its show and derives display text from its availability:
 * only SCHEDULED blocks playback, while LIVE still plays. toSong lets the episode reuse Song-based
 * code, with the show filling both the artist and album roles.
 */
package com.drameto.data.podcasts

import com.drameto.data.model.Song
import com.drameto.i18n.Tr
import kotlinx.serialization.Serializable

/**
 * One episode with show context.
 */
@Serializable
data class PodcastEpisode(
    val videoId: String,
    val title: String,
    val showTitle: String,
    val showBrowseId: String? = null,
    val thumbnailUrl: String? = null,
    val description: String? = null,
    val published: String? = null,
    val durationText: String? = null,
    val publishedSort: String? = null,
    val playedPercent: Int = 0,
    /** Whether this episode can be played now. See [EpisodeAvailability]. */
    val availability: EpisodeAvailability = EpisodeAvailability.PLAYABLE,
) {
    /** Whether a tap should start playback at all — [EpisodeAvailability.SCHEDULED] rows stay inert. */
    val playable: Boolean get() = availability != EpisodeAvailability.SCHEDULED

    /** The published date, or a label when the episode is scheduled or live. */
    val whenOrWhy: String?
        get() = when (availability) {
            // A scheduled or live episode shows a translated label instead of its published date,
            // even when one is present.
            EpisodeAvailability.SCHEDULED -> Tr.t("Scheduled")
            EpisodeAvailability.LIVE -> Tr.t("Live")
            // The published date may be null, so this property can be null.
            EpisodeAvailability.PLAYABLE -> published
        }

    /** The second line the unplayable UI draws in place of the progress strip. Null when playable
     *  and when live. */
    val unplayableLine: String?
        get() = when (availability) {
            EpisodeAvailability.SCHEDULED -> Tr.t("This episode isn't out yet")
            // Live counts as playable, so it gets no line either; naming every value keeps the
            // when exhaustive, so a new availability value will not compile until it is handled
            // here.
            EpisodeAvailability.PLAYABLE, EpisodeAvailability.LIVE -> null
        }

    /** Maps the episode onto a [Song], with the show standing in for artist and album. */
    fun toSong() = Song(
        videoId = videoId,
        title = title,
        artist = showTitle,
        thumbnailUrl = thumbnailUrl,
        albumId = showBrowseId,
        albumName = showTitle,
    )
}
