package com.drameto.data.library

import kotlinx.serialization.Serializable

/**
 * Rules for a Smart Playlist.
 */
@Serializable
data class SmartRules(
    val from: SmartSource = SmartSource.EVERYTHING,
    /** Only include tracks played at least this many times (0 = don't care). */
    val minPlays: Int = 0,
    /** Only include tracks played within the last N days. */
    val playedWithinDays: Int? = null,
    /** Only include tracks NOT played in the last N days ("forgotten"). */
    val notPlayedForDays: Int? = null,
    /** Only include tracks added within the last N days. */
    val newWithinDays: Int? = null,
    val likedOnly: Boolean = false,
    val downloadedOnly: Boolean = false,
    val losslessOnly: Boolean = false,
    /** Artist filter. */
    val artist: String = "",
    val sort: SmartSort = SmartSort.MOST_PLAYED,
    val limit: Int? = 50,
)
