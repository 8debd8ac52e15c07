/*
 * Orders saved chapters by savedAt, newest first.
 */
package com.drameto.data.podcasts

import java.util.Comparator

class ApplyChaptersFromSyncComparator<T> : Comparator<Podcasts.SavedChapter> {
    /**
     * Swapped arguments: savedAt 200 sorts before 100.
     */
    override fun compare(
        a: Podcasts.SavedChapter,
        b: Podcasts.SavedChapter
    ) = compareValues(b.savedAt, a.savedAt)
}
