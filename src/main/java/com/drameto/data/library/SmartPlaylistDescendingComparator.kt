/*
 * Sorts smart playlists latest createdAt first by comparing b's timestamp against a's.
 */
package com.drameto.data.library

/** The "newest first" ordering for smart playlists. */
class SmartPlaylistDescendingComparator : Comparator<SmartPlaylist> {
    override fun compare(a: SmartPlaylist, b: SmartPlaylist): Int =
        compareValues(b.createdAt, a.createdAt)
}
