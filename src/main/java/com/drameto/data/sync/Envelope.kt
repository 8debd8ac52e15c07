package com.drameto.data.sync

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A unit of exchange: a clock stamp, a tombstone flag, an optional re-seal
 * marker and the collection-specific [body].
 */
@Serializable
data class Envelope(
    val hlc: Hlc,
    val deleted: Boolean = false,
    /** The collection-specific record. */
    val body: JsonElement,
    /**
     * If present, this envelope is a re-seal of an earlier one. Absent for
     * ordinary envelopes.
     */
    val resealedFrom: Long? = null,
)
