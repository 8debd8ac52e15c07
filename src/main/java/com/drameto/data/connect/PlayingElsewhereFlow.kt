/*
 * Streams the live session's playing-elsewhere device into the calling collector.
 */
package com.drameto.data.connect

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** The device playing elsewhere, or null when there is no live session. */
internal suspend fun FlowCollector<ConnectDevice?>.playingElsewhereFlow(live: KlangConnectCore.Live?) {
    // If live or its session is null, null is emitted once. A null from the session's own flow is
    // passed on unchanged, so null alone can't show which case occurred.
    val upstream: Flow<ConnectDevice?> = live?.session?.playingElsewhere ?: flowOf(null)
    emitAll(upstream)
}
