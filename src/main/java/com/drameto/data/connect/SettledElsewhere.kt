/*
 * Slides a (before, now) window one reading forward, so each result pairs the last reading with
 * the newest one.
 */
package com.drameto.data.connect

/** Pairs the newer map of the previous pair with the latest reading, as (before, now). */
internal suspend fun settledElsewhere(
    pair: Pair<Map<String, OtherPlace>, Map<String, OtherPlace>>,
    now: Map<String, OtherPlace>,
): Pair<Map<String, OtherPlace>, Map<String, OtherPlace>> {
    // pair.first is discarded here, so only the two latest readings are ever kept.
    val before = pair.second
    return before to now
}
