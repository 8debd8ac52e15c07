/*
 * Defines a serializable timestamp ordered by wall time, then counter, then device string, giving
 * every pair of stamps a deterministic order.
 */
package com.drameto.data.sync

import kotlinx.serialization.Serializable

/**
 * Hybrid logical clock timestamp. Orders events across devices and gives every
 * local write a distinct timestamp.
 *
 * Ordering is the lexicographic triple (wallMs, counter, device):
 * - [wallMs]: wall-clock milliseconds.
 * - [counter]: a logical tie-breaker inside the same millisecond, bumped by
 *   [HlcClock].
 * - [device]: a per-device identifier. Gives a total order across devices so
 *   two records never compare "equal but different".
 */
@Serializable
data class Hlc(
    val wallMs: Long,
    val counter: Int,
    val device: String,
) : Comparable<Hlc> {

    /**
     * The first differing field decides the order, so (5, 9, "a") sorts before (6, 0, "a") even
     * though its counter is higher.
     */
    override fun compareTo(other: Hlc): Int =
        compareValuesBy(this, other, Hlc::wallMs, Hlc::counter, Hlc::device)
}
