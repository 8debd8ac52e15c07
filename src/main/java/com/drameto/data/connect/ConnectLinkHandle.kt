/*
 * Extends ConnectRelay with start and stop control and a StateFlow of the link status.
 */
package com.drameto.data.connect

import kotlinx.coroutines.flow.StateFlow

interface ConnectLinkHandle : ConnectRelay {
    val status: StateFlow<LinkStatus>
    fun start()
    fun stop()

    /** Nudge an immediate connect attempt; no-op by default. */
    fun tryNow() {}
}
