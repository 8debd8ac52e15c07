/*
 * Chains a triple comparator with a tiebreak on the Int third component, so triples with equal
 * keys still get a fixed order.
 */
package com.drameto.data.podcasts

import kotlin.Triple
import kotlin.comparisons.compareValues

class NewestFirstThenBy<T>(private val thisThenBy: Comparator<Triple<T, Comparable<T>, Int>>) : Comparator<Triple<T, Comparable<T>, Int>> {
    /** Uses the wrapped order; ties fall back to the third component, ascending. */
    override fun compare(a: Triple<T, Comparable<T>, Int>, b: Triple<T, Comparable<T>, Int>): Int {
        val previousCompare = thisThenBy.compare(a, b)
        // For example, tied triples with thirds 4 and 1 sort as 1, 4.
        return if (previousCompare != 0) previousCompare else compareValues(a.third, b.third)
    }
}
