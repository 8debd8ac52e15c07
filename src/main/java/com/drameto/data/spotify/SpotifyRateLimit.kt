/*
 * Paces Spotify Web API calls through one mutex, so only one request runs at a time and every
 * caller waits out the same spacing and 429 cooldown. execute holds the lock across waiting, the
 * request and any retries, so nextRequestAt and limitedUntil are only read and written under it.
 * retryAfterMs turns a Retry-After value into milliseconds, and retryLabel formats waits for the
 * Limited message.
 */
package com.drameto.data.spotify

import com.drameto.i18n.Tr
import java.io.IOException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single-lane Web API politeness gate for Spotify.
 *
 * One shared lane serializes every request, request starts are separated by [MIN_GAP_MS],
 * and a 429 `Retry-After` becomes a shared cooldown across callers. A wait that would exceed
 * [MAX_WAIT_MS] since the call started throws [Limited] instead of sleeping.
 *
 * [now] and [wallTime] are injectable (monotonic: immune to the wall clock jumping
 * on suspend while waiting; wall: for parsing HTTP-date `Retry-After`).
 */
class SpotifyRateLimit(
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val wallTime: () -> Long = { System.currentTimeMillis() },
    private val wait: suspend (Long) -> Unit = { delay(it) },
) {
    private val lane = Mutex()
    // Null until the first request returns; after that, the monotonic time before which the next
    // request may not start.
    private var nextRequestAt: Long? = null
    // Monotonic end of the latest 429 cooldown; Long.MIN_VALUE means none yet, so plain spacing
    // pauses never call onWaiting.
    private var limitedUntil: Long = Long.MIN_VALUE

    /** The gate reduced to what the wire layers need. */
    data class Reply(val code: Int, val text: String, val retryAfter: String? = null)

    /**
     * Thrown when the request budget is exhausted; carries the wait in milliseconds.
     */
    class Limited(val waitMs: Long) : IOException(
        Tr.f("Spotify is temporarily limiting requests. Try again in {0}.", retryLabel(waitMs)),
    )

    // Returns the first non-429 reply. If every attempt gets a 429, request runs at most three
    // times, with the 429s at retries 0 and 1 retried and the one at retry 2 thrown, unless the
    // wait budget runs out first.
    suspend fun execute(onWaiting: (waitMs: Long) -> Unit = {}, request: suspend () -> Reply): Reply {
        lane.withLock {
            val started = now()
            var retries = 0
            while (true) {
                // First request: no delay
                nextRequestAt?.let { target ->
                    val current = now()
                    // An overflowing difference counts as an unbounded wait
                    val pause = if (target <= current) 0L else (target - current).takeIf { it >= 0L } ?: Long.MAX_VALUE
                    if (pause > 0L) {
                        val elapsed = (now() - started).coerceAtLeast(0L)
                        // The budget counts from started, so it includes earlier attempts: after
                        // 20 s elapsed, a pause over 70 s throws. Subtracting from MAX_WAIT_MS
                        // avoids overflowing elapsed + pause.
                        if (pause > MAX_WAIT_MS - elapsed) throw Limited(pause)

                        // Announce the stall only while a 429 cooldown is active
                        if (limitedUntil > now()) onWaiting(pause)
                        wait(pause)
                    }
                }

                val reply = request()
                // The gap is measured from when the request returns, not from when it began.
                nextRequestAt = now() + MIN_GAP_MS
                if (reply.code != 429) return reply
                // retries is passed before it is incremented, so without a header the first wait
                // is 15 s and the second 30 s.
                val waitMs = retryAfterMs(reply.retryAfter, wallTime(), retries)
                // On overflow the cooldown is unbounded, which the next pause check turns into
                // Limited.
                limitedUntil = runCatching { Math.addExact(now(), waitMs) }.getOrDefault(Long.MAX_VALUE)
                nextRequestAt = limitedUntil

                // Give up after TRANSIENT_RETRIES retries; overlong waits are caught by the MAX_WAIT_MS check.
                if (retries++ >= TRANSIENT_RETRIES) throw Limited(waitMs)
            }
        }
    }

    companion object {
        // Minimum spacing between request starts
        private const val MIN_GAP_MS = 250L
        private const val TRANSIENT_RETRIES = 2
        private const val MAX_WAIT_MS = 90_000L

        /**
         * How long to honor a 429: the header as delta-seconds or as an HTTP-date, else an
         * exponential backoff of 15 s doubling per retry, at most four doublings. Header values
         * are floored at one second; an unparseable date takes the backoff.
         *
         * Delta-seconds above `Long.MAX_VALUE / 1000` are capped so the millisecond value
         * does not overflow.
         */
        internal fun retryAfterMs(header: String?, nowMs: Long, retry: Int = 0): Long {
            val seconds = header?.trim()?.toLongOrNull()
            if (seconds != null && seconds >= 0) {
                // "7" gives 7000 ms; "0" is raised to 1000 ms.
                return ((seconds.coerceAtMost(Long.MAX_VALUE / 1000)) * 1000).coerceAtLeast(1_000L)
            }
            val date = header?.let {
                runCatching {
                    ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME)
                        .toInstant().toEpochMilli()
                }.getOrNull()
            }
            // A date already past gives 1000 ms.
            if (date != null) return (date - nowMs).coerceAtLeast(1_000L)
            // Retry 0 gives 15000 ms, retry 2 gives 60000 ms, and retry 4 or more gives 240000 ms.
            return 15_000L * (1L shl retry.coerceIn(0, 4))
        }
    }
}

/** Short human duration for wait announcements and the rate-limit notice ("15 seconds" / "2 minutes"). */
internal fun retryLabel(ms: Long): String =
    if (ms < 60_000) Tr.f("{0} seconds", (ms + 999) / 1000)
    else Tr.f("{0} minutes", ms / 60_000 + if (ms % 60_000 > 0) 1 else 0)
