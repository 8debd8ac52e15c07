/*
 * Orders progress entries newest first by swapping the arguments to compareValues on updatedAt.
 */
package com.drameto.desktop.ui

import com.drameto.data.audiobooks.Audiobooks

class ProgressUpdatedDescending : Comparator<Audiobooks.Progress> {
    override fun compare(a: Audiobooks.Progress, b: Audiobooks.Progress): Int = compareValues(b.updatedAt, a.updatedAt)
}
