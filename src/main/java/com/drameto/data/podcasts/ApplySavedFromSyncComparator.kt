/*
 * Orders saved episodes by savedAt, newest first.
 */
package com.drameto.data.podcasts

import java.util.Comparator

class ApplySavedFromSyncComparator<T> : Comparator<Podcasts.SavedEpisode> {
    /**
     * Swapped arguments: savedAt 200 sorts before 100.
     */
    override fun compare(
        a: Podcasts.SavedEpisode,
        b: Podcasts.SavedEpisode
    ) = compareValues(b.savedAt, a.savedAt)
}
