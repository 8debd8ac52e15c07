/*
 * Sorts triples by their second component in descending order, so seconds 3 and 7 order as 7, 3.
 */
package com.drameto.data.podcasts

import kotlin.Triple
import kotlin.comparisons.compareValues

class NewestFirstBySecond<T> : Comparator<Triple<T, Comparable<T>, Int>> {
    /** Orders by the second component, largest first. */
    override fun compare(a: Triple<T, Comparable<T>, Int>, b: Triple<T, Comparable<T>, Int>): Int =
        compareValues(b.second, a.second)
}
