/*
 * Streams the live session's notice strings into the calling collector.
 */
package com.drameto.data.connect

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

/** Notices from the live session, or nothing when there is no live session. */
internal suspend fun FlowCollector<String>.noticesFlow(live: KlangConnectCore.Live?) {
    // Unlike the status and device helpers, a missing live or session emits nothing at all, and
    // emitAll returns at once.
    val upstream: Flow<String> = live?.session?.notices ?: emptyFlow()
    emitAll(upstream)
}
