/*
 * Compares map entries only by their Progress.updatedAt, descending, so keys never affect the
 * order; for example, 9 sorts before 5.
 */
package com.drameto.data.podcasts

import kotlin.comparisons.compareValues

class SavePositionByUpdatedAt<T> : Comparator<Map.Entry<T, Podcasts.Progress>> {
    /** Most recently updated first. */
    override fun compare(a: Map.Entry<T, Podcasts.Progress>, b: Map.Entry<T, Podcasts.Progress>): Int =
        compareValues(b.value.updatedAt, a.value.updatedAt)
}
