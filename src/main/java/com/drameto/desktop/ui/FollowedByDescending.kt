/*
 * Sorts followed entries newest first by passing b before a to compareValues on followedAt.
 */
package com.drameto.desktop.ui

import com.drameto.data.releases.NewReleases

import kotlin.comparisons.compareValues

private class FollowedByDescending<T> : Comparator<NewReleases.Followed> {
    override fun compare(a: NewReleases.Followed, b: NewReleases.Followed) =
        compareValues(b.followedAt, a.followedAt)
}
