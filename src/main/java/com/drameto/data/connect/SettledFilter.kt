/*
 * A cold flow of (before, now) map pairs: every collect call starts a fresh collection of upstream
 * through a SettledFilterCollector.
 */
package com.drameto.data.connect

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettledFilter(
    private val upstream: Flow<Pair<Map<String, OtherPlace>, Map<String, OtherPlace>>>,
) : Flow<Pair<Map<String, OtherPlace>, Map<String, OtherPlace>>> {
    override suspend fun collect(collector: FlowCollector<Pair<Map<String, OtherPlace>, Map<String, OtherPlace>>>) {
        // Nothing runs until collect is called, and each collector gets its own wrapper.
        upstream.collect(SettledFilterCollector(collector))
    }
}
