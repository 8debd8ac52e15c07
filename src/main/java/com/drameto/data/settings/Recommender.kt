/*
 * Three sources for choosing the next songs, each with a label and a summary; stored by constant
 * name, so label text can change without touching saved choices.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

@Serializable
enum class Recommender(val label: String, val summary: String) {
    YOUTUBE("YouTube Music", "YouTube Music's radio for the last song, put in the order you're most likely to enjoy"),
    SPOTIFY("Spotify", "Spotify's song radio, personalized when connected; no YouTube fallback"),
    JIOSAAVN("JioSaavn", "JioSaavn's picks after the last song, strong on Indian music, found on YouTube Music"),
}
