package com.drameto.data.accountsync

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonElement

/** Whole-blob contribution from a service whose state is kept as one value
 *  rather than as a set of records. */
class ServiceSlot(
    val key: String,
    /** Captures the service's full "saved" state as one value. */
    val export: () -> JsonElement?,
    /** Restores this service's full "saved" state from a value. */
    val restore: (JsonElement?) -> Unit,
    /** Emits when the service's "saved" state changes. */
    val changes: Flow<*>,
)
