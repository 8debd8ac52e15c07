package com.drameto.data.together

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The relay seam. [RoomSession] is pure protocol over this.
 */
interface RoomTransport {

    /** Number of connected relays. */
    val connected: StateFlow<Int>

    /** Events received from the relays. */
    val events: SharedFlow<NostrEvent>

    /** Connects to the relays. */
    fun start()

    /** @return whether the event was published. */
    fun publish(event: NostrEvent): Boolean

    /** Closes the relay connections. */
    fun close()
}
