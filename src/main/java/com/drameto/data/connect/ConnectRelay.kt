package com.drameto.data.connect

import kotlinx.coroutines.flow.Flow

/**
 * The transport Connect reaches its relay through.
 */
interface ConnectRelay {

    /** Relay frames and the link's up/down. */
    val events: Flow<RelayEvent>

    /** Send one frame; false means it was not sent. */
    fun send(text: String): Boolean
}
