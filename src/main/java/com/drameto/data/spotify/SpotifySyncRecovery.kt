/*
 * Classifies Spotify read failures and retries those caused by network reachability.
 * recoverSpotifyRead repeats read until it succeeds, and spotifySyncError turns a failure into a
 * short message for the user.
 */
package com.drameto.data.spotify

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Walks the cause chain at most eight levels deep, so a wrapped network error still counts.
 */
internal fun spotifyConnectionFailure(
    error: Throwable,
): Boolean = generateSequence(error) { it.cause }.take(8).any {
    it is UnknownHostException ||
        it is ConnectException ||
        it is SocketTimeoutException
}

internal fun spotifySyncError(
    error: Throwable,
): String = if (spotifyConnectionFailure(error)) {
    "Can't reach Spotify. Check your connection or DNS settings"
} else {
    error.message?.take(180) ?: "Couldn't refresh Spotify"
}

internal suspend fun <T> recoverSpotifyRead(
    online: () -> Boolean,
    connected: () -> Boolean,
    onRetry: (Throwable) -> Unit,
    wait: suspend (Long) -> Unit = { delay(it) },
    read: suspend () -> T,
): T {
    var retries = 0
    while (true) {
        if (!connected()) {
            throw CancellationException("Spotify account changed")
        }
        val failure = try {
            return read()
        } catch (error: Exception) {
            error
        }
        if (failure is CancellationException) throw failure
        if (!spotifyConnectionFailure(failure) || retries >= 2 || !online()) {
            throw failure
        }
        onRetry(failure)
        // Allows at most two retries, waiting 5 seconds and then 15 seconds; a third connection
        // failure is rethrown.
        wait(if (retries++ == 0) 5_000L else 15_000L)
        if (!online()) throw failure
    }
}
