/*
 * Keeps one device's latest timestamp and derives each new stamp from it. tick reads the injected
 * time source and either restarts the counter at a newer wall time or bumps it. observe only
 * raises that stored floor from remote stamps. Every access holds the same monitor, so each
 * read-compute-store of the latest stamp runs atomically.
 */
package com.drameto.data.sync

/**
 * Issues causally-ordered HLC timestamps for one device.
 *
 * Two rules:
 * - [tick]: stamp a local event. `wallMs` advances (and never regresses); if the
 *   wall clock did not move past the last issued timestamp, `counter` is bumped;
 *   if it did move, `counter` resets to 0. Every call yields a strictly greater
 *   Hlc than the previous one this clock produced.
 * - [observe]: fold in a timestamp seen on an incoming remote envelope, so that
 *   subsequent local ticks sort after it.
 *
 * The [now] source is injected (a `() -> Long` of wall-clock millis) so the clock
 * is deterministic under test. All access is synchronized.
 *
 * @param device per-device identifier copied into every issued/observed Hlc.
 * @param now wall-clock millisecond source.
 */
class HlcClock(
    private val device: String,
    private val now: () -> Long,
) {
    /** The most recent timestamp this clock issued or observed, or null if fresh. */
    @get:Synchronized
    val last: Hlc? get() = latest

    /**
     * Shared by tick and observe, and null only until either one first runs.
     */
    private var latest: Hlc? = null

    /**
     * Stamp a local event. Strictly monotonic relative to every prior tick and
     * observe on this clock.
     */
    @Synchronized
    fun tick(): Hlc {
        val wall = now()
        val prev = latest
        // With prev (1000, 3), a wall time of 1000 gives (1000, 4), 1001 gives (1001, 0), and 990
        // also gives (1000, 4).
        val next = if (prev == null || wall > prev.wallMs) {
            Hlc(wallMs = wall, counter = 0, device = device)
        } else {
            // Wall clock did not move past the last issued time (still inside the
            // same ms, or it regressed): hold wall at prev, bump the counter so
            // this event still sorts strictly after prev.
            Hlc(wallMs = prev.wallMs, counter = prev.counter + 1, device = device)
        }
        latest = next
        return next
    }

    /**
     * Merge a timestamp observed on an incoming remote envelope. After this call,
     * the next local [tick] is guaranteed to be strictly greater than [remote].
     * Does not itself issue a timestamp; it only raises the clock's floor.
     */
    @Synchronized
    fun observe(remote: Hlc) {
        val prev = latest
        // Device is not compared, so a remote stamp with the same wall and counter leaves the
        // floor unchanged; the next tick still passes it by bumping the counter.
        if (prev == null ||
            remote.wallMs > prev.wallMs ||
            (remote.wallMs == prev.wallMs && remote.counter > prev.counter)
        ) {
            // Keeps the remote wall and counter under this device's id, so a tick at that wall
            // time yields counter + 1.
            latest = Hlc(wallMs = remote.wallMs, counter = remote.counter, device = device)
        }
    }
}
