/*
 * Labels whether an episode is an ordinary playable entry, an upcoming scheduled one, or live now.
 */
package com.drameto.data.podcasts

import kotlinx.serialization.Serializable

@Serializable
enum class EpisodeAvailability {
    /** A normal, playable episode. */
    PLAYABLE,

    /** An upcoming/scheduled episode rather than an archive entry. */
    SCHEDULED,

    /** An active live broadcast/stream. */
    LIVE,
}
