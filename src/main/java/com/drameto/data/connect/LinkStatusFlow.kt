/*
 * Streams the live link's status into the calling collector and falls back to one fixed reading.
 */
package com.drameto.data.connect

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** The live link's status, or `Off` when there is no live link. */
internal suspend fun FlowCollector<LinkStatus>.linkStatusFlow(live: KlangConnectCore.Live?) {
    // If live or its link is null, exactly one Off is emitted and then the flow completes.
    val upstream: Flow<LinkStatus> = live?.link?.status ?: flowOf(LinkStatus.Off)
    // emitAll suspends until upstream completes.
    emitAll(upstream)
}
