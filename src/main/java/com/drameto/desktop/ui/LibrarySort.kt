/*
 * Names the three orderings the Library can apply to its items, each with its selector word.
 */
package com.drameto.desktop.ui

/** How the Library's *items* are ordered within the active [LibraryFilter] chip.
 *  [label] is the word shown on the sort selector. */
enum class LibrarySort(val label: String) {
    RECENTS("Recents"),
    ADDED("Recently added"),
    ALPHA("Alphabetical"),
}
