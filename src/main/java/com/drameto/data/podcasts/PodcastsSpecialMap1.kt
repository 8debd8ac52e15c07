/*
 * A Flow that re-emits each upstream map as the set of its keys.
 */
package com.drameto.data.podcasts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PodcastsSpecialMap1(
    private val upstream: Flow<Map<String, *>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Emits one key set per upstream map, with no deduplication between emissions.
        upstream.collect { value ->
            collector.emit(value.keys.toSet())
        }
    }
}
