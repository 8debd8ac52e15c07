/*
 * Sorts local playlists latest createdAt first; equal timestamps compare as 0, so ties stay
 * unordered.
 */
package com.drameto.data.library

/** The "newest first" ordering for local playlists. */
class LocalPlaylistDescendingComparator : Comparator<LocalPlaylist> {
    override fun compare(a: LocalPlaylist, b: LocalPlaylist): Int =
        compareValues(b.createdAt, a.createdAt)
}
