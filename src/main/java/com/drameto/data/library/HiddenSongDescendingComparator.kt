/*
 * Sorts hidden songs latest hiddenAt first by passing b before a to compareValues.
 */
package com.drameto.data.library

/** The "newest first" ordering for hidden songs. */
class HiddenSongDescendingComparator : Comparator<HiddenSong> {
    override fun compare(a: HiddenSong, b: HiddenSong): Int =
        compareValues(b.hiddenAt, a.hiddenAt)
}
