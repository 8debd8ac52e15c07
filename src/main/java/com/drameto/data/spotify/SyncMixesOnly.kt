/*
 * Refreshes only the mixes and stamps mixesAt when that succeeds; other errors are logged and
 * swallowed, while cancellation is rethrown.
 */
package com.drameto.data.spotify

import com.drameto.data.DebugLog
import java.util.concurrent.CancellationException

internal suspend fun syncMixesOnly(cookie: String) {
    try {
        SpotifySync.syncMixes(cookie, isActive = false)
        SpotifySync.mixesAt = System.currentTimeMillis()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        DebugLog.w("SpotifySync", "mixes failed", e)
    }
}
