/*
 * Sorts map entries by list size, largest first, because b's size is compared before a's; sizes 5
 * and 2 put the 5-entry first.
 */
package com.drameto.desktop.ui

private class HomeModelFavouriteArtistsComparator<T> : Comparator<Map.Entry<*, List<*>>> {
    override fun compare(a: Map.Entry<*, List<*>>, b: Map.Entry<*, List<*>>): Int =
        compareValues(b.value.size, a.value.size)
}
