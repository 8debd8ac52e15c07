/*
 * The identity of a wanted song (title, artists, album, length) that a catalogue entry is checked
 * against: the same rule the lossless add-ons use (Addons.matches): equal normalized titles, every
 * wanted artist among the entry's artists, and lengths within three seconds.
 */
package com.drameto.data.lossless

import com.drameto.data.addons.AddonTrack
import com.drameto.desktop.Addons
import com.drameto.desktop.JioSaavn

/** A wanted song, as catalogue entries are matched against it. */
class CatalogIdentity(
    private val title: String,
    private val artist: String,
    private val album: String?,
    private val durationMs: Long,
) {
    /** True when the entry [title] by [artists], [durationMs] long, is this song. */
    fun matches(title: String, artists: List<String>, album: String?, durationMs: Long): Boolean =
        Addons.matches(
            JioSaavn.Wanted(this.title, artist, this.album, this.durationMs / 1000.0),
            AddonTrack("", title, artists.joinToString(", "), album, durationMs, null, null, ""),
        )
}
