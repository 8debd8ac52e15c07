/*
 * Sorts hidden artists latest hiddenAt first; swapping the compareValues arguments reverses
 * ascending order.
 */
package com.drameto.data.library

/** The "newest first" ordering for hidden artists. */
class HiddenArtistDescendingComparator : Comparator<HiddenArtist> {
    override fun compare(a: HiddenArtist, b: HiddenArtist): Int =
        compareValues(b.hiddenAt, a.hiddenAt)
}
