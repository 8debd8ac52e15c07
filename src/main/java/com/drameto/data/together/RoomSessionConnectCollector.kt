/*
 * Stores each connected-peer count on the session; once any peer appears while Connecting, it
 * moves to Live if hosting, otherwise FindingHost.
 */
package com.drameto.data.together

import kotlinx.coroutines.flow.FlowCollector

internal class RoomSessionConnectCollector(
    private val session: RoomSession
) : FlowCollector<Int> { override suspend fun emit(connected: Int) { session.update { u -> u.copy(peers = connected, phase = if (u.phase == Together.Phase.Connecting && connected > 0) { if (session.hosting) Together.Phase.Live else Together.Phase.FindingHost } else u.phase) } } }
