/*
 * Keeps the desktop Last.fm state in step with the shared account flow, refreshing on each emitted
 * value.
 */
package com.drameto.desktop

import com.drameto.data.lastfm.LastFm
import com.drameto.desktop.LastFmDesktop.refreshFromShared

/** Refreshes from the shared Last.fm account on every change; never returns. */
internal suspend fun lastFmStart() {
    LastFm.account.collect { refreshFromShared() }
}
