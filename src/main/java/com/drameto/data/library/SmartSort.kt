/*
 * How a smart playlist orders its songs.
 */
package com.drameto.data.library

import kotlinx.serialization.Serializable

/** The order of a smart playlist's songs. */
@Serializable
enum class SmartSort { MOST_PLAYED, RECENTLY_PLAYED, LONGEST_UNPLAYED, NEWEST, TITLE, ARTIST, SHUFFLE }
