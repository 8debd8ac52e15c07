/*
 * Spaces out calls to the iTunes Search API, which throttles callers that ask more than about
 * twenty times a minute: one call at a time, each starting at least GAP_MS after the last ended.
 */
package com.drameto.data.metadata

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** The one way into the iTunes Search API, so callers never go over its rate limit. */
object AppleSearchGate {
    /** About twenty calls a minute at most. */
    private const val GAP_MS = 3_000L

    private val lock = Mutex()

    /** When the last call ended; guarded by [lock]. */
    private var lastEnded = 0L

    /** Runs [block] (a blocking request) on the IO pool once the gap since the last call is up. */
    suspend fun <T> paced(block: suspend () -> T): T = lock.withLock {
        val wait = lastEnded + GAP_MS - System.currentTimeMillis()
        if (wait > 0) delay(wait)
        try {
            withContext(Dispatchers.IO) { block() }
        } finally {
            lastEnded = System.currentTimeMillis()
        }
    }
}
