/*
 * Sorts saved lists latest savedAt first by giving compareValues b before a.
 */
package com.drameto.data.library

/** The "newest first" ordering for saved lists. */
class SavedListDescendingComparator : Comparator<SavedList> {
    override fun compare(a: SavedList, b: SavedList): Int =
        compareValues(b.savedAt, a.savedAt)
}
