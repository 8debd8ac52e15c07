/*
 * Compares saved episodes only by savedAt, descending; equal savedAt values compare as 0.
 */
package com.drameto.data.podcasts

import kotlin.comparisons.compareValues

class SavedAndDownloadedBySavedAt<T> : Comparator<Podcasts.SavedEpisode> {
    /** Most recently saved first. */
    override fun compare(a: Podcasts.SavedEpisode, b: Podcasts.SavedEpisode): Int =
        compareValues(b.savedAt, a.savedAt)
}
