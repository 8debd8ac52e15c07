package com.drameto.data.accountsync

import kotlinx.serialization.json.JsonElement

/**
 * A saved-records slice contributed to account sync.
 *
 * [prefix] scopes this source's keys.
 *
 * [snapshot] returns `key -> JSON` for every saved record this source
 * currently holds; [apply] merges a decoded peer delta into this source's own
 * store.
 */
class SavedSource(
    val prefix: String,
    val snapshot: () -> Map<String, JsonElement>,
    val apply: (upserts: Map<String, JsonElement>, deletes: Set<String>) -> Unit,
)
