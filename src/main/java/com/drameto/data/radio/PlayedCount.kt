/*
 * Counts a station play without letting a network error reach the calling coroutine.
 */
package com.drameto.data.radio

import com.drameto.data.DebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public object PlayedCount {
    /** A failed click count is only logged. */
    public suspend fun run(station: Radio.Station) {
        // The request runs on Dispatchers.IO, and its returned body is discarded.
        runCatching { withContext(Dispatchers.IO) { PlayedUrl.run(station) } }
            .onFailure { DebugLog.w("Radio", "click count failed", it) }
    }
}
