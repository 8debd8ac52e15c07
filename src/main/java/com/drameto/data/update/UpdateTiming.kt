package com.drameto.data.update

/** Update checks run at most once a day. */

/** A day. */
const val UPDATE_CHECK_EVERY_MS: Long = 24L * 60 * 60 * 1_000

/**
 * Whether it's been long enough to check again.
 *
 * A timestamp *ahead* of now is due, too: the clock moved backwards, and waiting out a gap that no
 * longer exists would delay the next check.
 */
fun updateCheckDue(now: Long, checkedAt: Long): Boolean =
    now < checkedAt || now - checkedAt >= UPDATE_CHECK_EVERY_MS
