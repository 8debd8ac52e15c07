/*
 * Orders map entries by the total listened time in their progress lists, largest first.
 */
package com.drameto.data.podcasts

class PodcastsSeedsSortedByDescending1 : Comparator<Map.Entry<*, List<Podcasts.Progress>>> {
    /**
     * Comparing b before a gives descending order. A finished item with duration 60000 and
     * position 50000 adds 60000.
     */
    override fun compare(a: Map.Entry<*, List<Podcasts.Progress>>, b: Map.Entry<*, List<Podcasts.Progress>>): Int =
        compareValues(
            b.value.sumOf { if (it.finished) maxOf(it.durationMs, it.positionMs) else it.positionMs },
            a.value.sumOf { if (it.finished) maxOf(it.durationMs, it.positionMs) else it.positionMs },
        )
}
