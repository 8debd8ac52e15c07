/*
 * Orders progress map entries by their value's updatedAt, newest first.
 */
package com.drameto.data.podcasts

import java.util.Comparator

class ApplyProgressFromSyncComparator<T> : Comparator<Map.Entry<String, Podcasts.Progress>> {
    /**
     * Swapped arguments: updatedAt 200 sorts before 100.
     */
    override fun compare(
        a: Map.Entry<String, Podcasts.Progress>,
        b: Map.Entry<String, Podcasts.Progress>
    ) = compareValues(b.value.updatedAt, a.value.updatedAt)
}
