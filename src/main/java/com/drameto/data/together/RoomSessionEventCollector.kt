/*
 * Decrypts events from other keys into messages and passes each to the session's host or guest
 * handler, depending on whether the session is hosting.
 */
package com.drameto.data.together

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class RoomSessionEventCollector(
    private val session: RoomSession
) : FlowCollector<NostrEvent> {
    override suspend fun emit(e: NostrEvent) {
        // Events signed by this session's own key are skipped.
        if (e.pubkey == session.me) return
        // Open with the current room key, the previous room key, or the join
        // code (lobby); anything that opens to null under all of them is dropped.
        val r = withContext(Dispatchers.Default) {
            // Decryption runs on Dispatchers.Default. If a room key opens the content but
            // Msg.decode rejects it, the let yields null and the join code is tried next.
            val plainNow = session.roomKey?.open(e.content) ?: session.previousKey?.open(e.content)
            plainNow?.let { p -> Msg.decode(p)?.let { x -> x to true } }
                ?: session.code.open(e.content)?.let { p -> Msg.decode(p)?.let { x -> x to false } }
        } ?: return
        val (pl, inRoom) = r
        // Messages opened with the join code only count if they belong to the lobby.
        if (!inRoom && !Msg.inLobby(pl)) return
        // The handler gets the sender's pubkey, so replies and state can be tied to that peer.
        if (session.hosting) session.hostHandle(e.pubkey, pl) else session.guestHandle(e.pubkey, pl)
    }
}
