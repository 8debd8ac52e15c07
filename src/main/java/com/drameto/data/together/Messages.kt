package com.drameto.data.together

/** Where the host wants to be, right now — the position at instant `at`. */
fun targetPosition(state: Msg.State, localNow: Long, offsetMs: Long): Long =
    if (!state.playing) state.pos
    else (state.pos + (localNow + offsetMs - state.at)).coerceAtLeast(0)

/** NTP-style offset from one round trip: the host's clock, minus mine. */
fun clockOffset(sentAt: Long, hostAt: Long, receivedAt: Long): Long =
    hostAt - (sentAt + (receivedAt - sentAt) / 2)

/** A sample is worth taking only if its round trip was sane (0..10 s) and
 *  no more than 50 ms slower than the best so far. */
fun fasterRoundTrip(rtt: Long, best: Long): Boolean =
    rtt in 0..10_000 && (best == Long.MAX_VALUE || rtt <= best + 50)
