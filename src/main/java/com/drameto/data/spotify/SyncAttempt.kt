/*
 * Runs one full Spotify sync and mirrors its progress in SpotifySync._status. It resets the
 * counters, runs SpotifySync.run inside recoverSpotifyRead, then either records the success time
 * and saves it or records the failure; every exit clears running and fullSync.
 */
package com.drameto.data.spotify

import com.drameto.data.DebugLog
import com.drameto.data.settings.AppSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun syncAttempt(onSignedOut: (String) -> Unit, cookie: String, force: Boolean, withMixes: Boolean) {
    SpotifySync._status.update {
        it.copy(
            running = true,
            phase = null,
            listsDone = 0,
            listsTotal = 0,
            problem = null,
            retrying = false,
            fullSync = true,
            added = 0,
        )
    }
    try {
        // connected compares the current account with this cookie, and each retry publishes the
        // error with retrying set.
        recoverSpotifyRead(
            online = AppSettings::isOnline,
            connected = { SpotifyWebPlayer.account() == cookie },
            onRetry = { e ->
                SpotifySync._status.update { it.copy(phase = null, problem = spotifySyncError(e), retrying = true) }
            },
        ) {
            SpotifySync.run(cookie, force, withMixes)
        }
        // One timestamp feeds both lastSyncedAt and save, so the two always match.
        val done = System.currentTimeMillis()
        SpotifySync._status.update {
            it.copy(
                running = false,
                phase = null,
                lastSyncedAt = done,
                problem = null,
                retrying = false,
                fullSync = false,
            )
        }
        SpotifySync.save(done)
    } catch (e: CancellationException) {
        // On cancellation only the running flags are cleared, so problem and lastSyncedAt keep
        // their values; rethrowing lets the cancellation propagate.
        SpotifySync._status.update { it.copy(running = false, phase = null, fullSync = false) }
        throw e
    } catch (signedOut: SpotifyWebPlayer.SignedOut) {
        SpotifySync._status.update {
            it.copy(running = false, phase = null, problem = signedOut.message, retrying = false, fullSync = false)
        }
        // On sign-out retrying is set to false and the message goes to onSignedOut.
        onSignedOut(signedOut.message)
    } catch (e: Exception) {
        DebugLog.w("SpotifySync", "sync failed", e)
        // retrying stays true only when spotifyConnectionFailure classifies the error as a
        // connection failure.
        SpotifySync._status.update {
            it.copy(
                running = false,
                phase = null,
                problem = spotifySyncError(e),
                retrying = spotifyConnectionFailure(e),
                fullSync = false,
            )
        }
    }
}
