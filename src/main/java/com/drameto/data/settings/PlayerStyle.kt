/*
 * Eight player layouts, each a label plus a one-line summary of what the screen shows. Being
 * serializable, a choice is stored by its constant name, so labels and summaries can be reworded
 * without effect, but renaming or removing a constant breaks saved values.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

@Serializable
enum class PlayerStyle(val label: String, val summary: String) {
    APPLE_MUSIC(
        "Apple Music inspired",
        "Edge-to-edge artwork, quiet surfaces and crisp white controls",
    ),
    CLASSIC("Classic", "Big cover, title, lyric preview and every control"),
    VINYL("Vinyl", "The cover turns as a record while the song plays"),
    LYRICS_FIRST("Lyrics first", "A small cover on top and the lyrics taking the rest"),
    MINIMAL("Minimal", "Cover, title, seek bar and controls; lyrics and queue a tap away"),
    CASSETTE("Cassette", "A tape whose reels turn and wind on as the song plays"),
    HALO("Halo", "A round cover inside a ring of moving bars"),
    POLAROID("Polaroid", "The cover as an instant photo, swaying gently"),
}
