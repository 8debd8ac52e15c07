/*
 * Tallies one sync pass's pushed, pulled, conflicting, undecryptable and rejected items, plus an
 * optional server error and local failure.
 */
package com.drameto.data.sync

data class SyncResult(
    val pushed: Int = 0,
    val pulled: Int = 0,
    val conflicts: Int = 0,
    val skippedUndecryptable: Int = 0,
    val rejected: Int = 0,
    val error: ApiError? = null,
    /** A local fault, distinct from a server [error]. */
    val cause: Exception? = null,
)
