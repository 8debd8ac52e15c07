package com.drameto.data.sync

import kotlinx.serialization.Serializable

/**
 * Persisted sync state. Every property has a default, so each one is
 * optional in the serialized form.
 */
@Serializable
class SyncStateData(
    var cursor: Long = 0L,
    /** Insertion-ordered. */
    val outbox: LinkedHashMap<String, OutboxEntry> = LinkedHashMap(),
    val items: HashMap<String, ItemMeta> = HashMap(),
    val echoes: HashSet<Long> = HashSet(),
    var clock: Hlc? = null,
    var owner: String? = null,
    var idGen: Int = 0,
    var pulledGen: Int = 0,
    var floorAt: Long = Long.MAX_VALUE,
    var floorGen: Int = 0,
)
