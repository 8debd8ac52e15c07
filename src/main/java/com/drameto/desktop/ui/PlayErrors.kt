/*
 * Forwards each non-null message from an error flow, by default Player.error, into Toasts.show.
 */
package com.drameto.desktop.ui

import com.drameto.desktop.Player

import kotlinx.coroutines.flow.Flow

/**
 * Mirrors [Player.error] into [Toasts] so playback failures show a brief overlay.
 */
object PlayErrors {

    /** Collect [errors] and [Toasts.show] each non-null value. Suspends while collecting. */
    suspend fun watch(errors: Flow<String?> = Player.error) {
        // Nulls are skipped, and this returns only when the flow completes.
        errors.collect { err -> if (err != null) Toasts.show(err) }
    }
}
