/*
 * Does the per-item work for SettledFilter: it tests each emitted pair and, if the pair is
 * accepted, hands it on unchanged to the wrapped collector.
 */
package com.drameto.data.connect

import kotlinx.coroutines.flow.FlowCollector

// Passes a (before, now) pair downstream only when KlangConnectCore.settled accepts it.
internal class SettledFilterCollector(
    private val downstream: FlowCollector<Pair<Map<String, OtherPlace>, Map<String, OtherPlace>>>,
) : FlowCollector<Pair<Map<String, OtherPlace>, Map<String, OtherPlace>>> {
    override suspend fun emit(value: Pair<Map<String, OtherPlace>, Map<String, OtherPlace>>) {
        val before = value.first
        val now = value.second
        // A rejected pair is dropped silently and nothing is buffered, so the next pair is judged
        // on its own.
        if (KlangConnectCore.settled(before, now)) {
            // The same pair object is forwarded, not a rebuilt one.
            downstream.emit(value)
        }
    }
}
