/*
 * Tracks listened time across seeks: start anchors, seek banks the played span and re-anchors, and
 * heard adds the live span.
 */
package com.drameto.desktop.play

/**
 * Accrues actual playback time by summing the position deltas between [seek] calls, so jumps in
 * position are not counted as heard time. Thread-safe.
 */
class HeardTime {
    private var counted = 0L
    private var from = 0L

    @Synchronized fun start(atMs: Long) {
        counted = 0L
        from = atMs
    }

    /** Accrue the interval up to a jump, then re-anchor at the new position. */
    @Synchronized fun seek(fromMs: Long, toMs: Long) {
        // Clamped at zero so a position behind the anchor adds nothing; e.g. anchored at 10000,
        // seek(25000, 5000) banks 15000 ms.
        counted += (fromMs - from).coerceAtLeast(0)
        from = toMs
    }

    /** Total heard so far, accrued up to [nowMs] (the live position). */
    @Synchronized fun heard(nowMs: Long): Long = counted + (nowMs - from).coerceAtLeast(0)
}
