/*
 * Orders pairs by list size alone; the first elements never affect order.
 */
package com.drameto.desktop.ui

import kotlin.comparisons.compareValues

// Largest list first.
private class GenreMixesBySizeDescending<T> : Comparator<Pair<*, List<*>>> {
    override fun compare(a: Pair<*, List<*>>, b: Pair<*, List<*>>) = compareValues(b.second.size, a.second.size)
}
