/*
 * Drains the queued scrobbles under the sending lock, so only one flush runs at a time. Each pass
 * rereads the shared state, posts one signed track.scrobble request and trims the sent items from
 * the front of the queue.
 */
package com.drameto.desktop

import com.drameto.desktop.LastFmDesktop.LastFmError
import com.drameto.desktop.LastFmDesktop._state
import com.drameto.desktop.LastFmDesktop.call
import com.drameto.desktop.LastFmDesktop.sending
import com.drameto.desktop.LastFmDesktop.signOut
import com.drameto.desktop.LastFmDesktop.update
import kotlinx.coroutines.sync.withLock

/**
 * Submits queued scrobbles in batches of up to 50 while a session exists.
 * Any failure stops sending and leaves the queue as it is; an invalid
 * session also signs out.
 */
internal suspend fun lastFmFlush(): Unit = sending.withLock {
    while (true) {
        val session = _state.value.session ?: return
        // take(50) here and drop(batch.size) below both count from the front, so 120 queued items
        // go out as 50, 50, then 20.
        val batch = _state.value.queue.take(50)
        if (batch.isEmpty()) return

        val form = buildMap {
            put("method", "track.scrobble")
            // The API takes several scrobbles in one form through indexed keys such as artist[0]
            // and track[0].
            batch.forEachIndexed { i, scrobble ->
                put("artist[$i]", scrobble.artist)
                put("track[$i]", scrobble.track)
                put("timestamp[$i]", scrobble.timestamp.toString())
                scrobble.album?.let { put("album[$i]", it) }
                scrobble.durationS?.let { put("duration[$i]", "$it") }
            }
        }

        try {
            call(form, session.apiKey to session.secret, session.key)
        } catch (e: LastFmError) {
            // 9 = invalid session key: sign out instead of looking connected.
            if (e.code == 9) signOut()
            return
        } catch (e: Exception) {
            // Any other failure: keep the queue, retry next time.
            return
        }
        // Items are dropped only after call returns, so a failed batch stays at the head of the
        // queue for the next flush.
        update { it.copy(queue = it.queue.drop(batch.size)) }
    }
}
