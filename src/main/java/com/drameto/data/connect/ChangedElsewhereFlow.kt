/*
 * Streams the live session's change signals into the calling collector.
 */
package com.drameto.data.connect

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

/** The live session's change signals, or nothing when there is no live session. */
internal suspend fun FlowCollector<Unit>.changedElsewhereFlow(live: KlangConnectCore.Live?) {
    // Unit values carry no data, so only their arrival matters. A missing live or session gives an
    // empty flow that completes at once.
    val upstream: Flow<Unit> = live?.session?.changedElsewhere ?: emptyFlow()
    emitAll(upstream)
}
