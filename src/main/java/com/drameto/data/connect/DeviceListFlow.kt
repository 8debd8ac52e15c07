/*
 * Streams the live session's device lists into the calling collector, one emission for each list
 * the session publishes.
 */
package com.drameto.data.connect

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** The live device list, or an empty list when there is no live session. */
internal suspend fun FlowCollector<List<ConnectDevice>>.deviceListFlow(live: KlangConnectCore.Live?) {
    // If live or its session is null, one empty list is emitted and then the flow completes, so
    // the collector still gets a value.
    val upstream: Flow<List<ConnectDevice>> = live?.session?.devices ?: flowOf(emptyList())
    emitAll(upstream)
}
