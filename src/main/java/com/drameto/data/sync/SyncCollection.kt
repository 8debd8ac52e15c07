/*
 * Describes a collection to the sync engine by name and merge kind, and merges the items pulled
 * for it, so the engine never sees its data types.
 */
package com.drameto.data.sync

/**
 * What the engine needs to know about a collection, without its data types leaking into the engine.
 */
interface SyncCollection {
    val name: String
    val kind: MergeKind

    /** Natural keys this collection identifies its items by; none by default. */
    fun naturalKeys(): Collection<String> = emptyList()

    /** Merge [items] pulled from the server, each an item id paired with its envelope. */
    fun applyRemote(items: List<Pair<String, Envelope>>)
}
