/*
 * Sorts play records newest first by comparing b's playedAt against a's, so later plays come
 * before earlier ones.
 */
package com.drameto.desktop.ui

import com.drameto.data.history.PlayRecord

private class HomeModelRecentSongsComparator<T> : Comparator<PlayRecord> {
    override fun compare(a: PlayRecord, b: PlayRecord): Int =
        compareValues(b.playedAt, a.playedAt)
}
