/*
 * Pairs each playlist privacy mode with a display label and the exact string the API uses for it.
 */
package com.drameto.data.model

enum class PlaylistPrivacy(val label: String, val apiValue: String) {
    PRIVATE("Private", "PRIVATE"),
    UNLISTED("Unlisted", "UNLISTED"),
    PUBLIC("Public", "PUBLIC");

    /** True for modes where a shared link actually lets the recipient play the playlist. */
    val linkWorks: Boolean get() = this != PRIVATE

    companion object {
        /**
         * Matches case-sensitively on apiValue; null or unrecognised strings return null.
         */
        fun fromApi(value: String?): PlaylistPrivacy? = entries.firstOrNull { it.apiValue == value }
    }
}
