/*
 * Sorts progress newest first by passing b before a to compareValues; equal times tie.
 */
package com.drameto.data.podcasts

import kotlin.comparisons.compareValues

/** Newest first, by [Podcasts.Progress.updatedAt]. */
class ProgressByUpdatedAtDescending : Comparator<Podcasts.Progress> {
    override fun compare(a: Podcasts.Progress, b: Podcasts.Progress) =
        compareValues(b.updatedAt, a.updatedAt)
}
