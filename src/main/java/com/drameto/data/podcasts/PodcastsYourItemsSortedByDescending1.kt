/*
 * Sorts saved items by savedAt, newest first, because b is compared before a.
 */
package com.drameto.data.podcasts

class PodcastsYourItemsSortedByDescending1 : Comparator<Podcasts.Mine> {
    override fun compare(a: Podcasts.Mine, b: Podcasts.Mine): Int = compareValues(b.savedAt, a.savedAt)
}
