/*
 * Sends the current track as now playing, signed with the session's key pair and session key;
 * album and duration are sent only when present.
 */
package com.drameto.desktop

import com.drameto.desktop.LastFmDesktop.Scrobble
import com.drameto.desktop.LastFmDesktop.Session
import com.drameto.desktop.LastFmDesktop.call

/** Best-effort "now playing" ping: failures never touch the queue. */
internal fun lastFmNowPlaying(session: Session, scrobble: Scrobble) {
    // runCatching swallows any exception from call, so the caller never sees a failure here.
    runCatching {
        call(
            buildMap {
                put("method", "track.updateNowPlaying")
                put("artist", scrobble.artist)
                put("track", scrobble.track)
                scrobble.album?.let { put("album", it) }
                scrobble.durationS?.let { put("duration", "$it") }
            },
            session.apiKey to session.secret,
            session.key,
        )
    }
}
