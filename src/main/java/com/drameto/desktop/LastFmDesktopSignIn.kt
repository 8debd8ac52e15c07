/*
 * Runs the browser sign-in. It fetches a token with the app keys, sends the user to approve it,
 * and polls auth.getSession until a session arrives. It then adopts the session and flushes
 * waiting scrobbles.
 */
package com.drameto.desktop

import com.drameto.desktop.LastFmDesktop.LastFmError
import com.drameto.desktop.LastFmDesktop.Session
import com.drameto.desktop.LastFmDesktop._waiting
import com.drameto.desktop.LastFmDesktop.adopt
import com.drameto.desktop.LastFmDesktop.call
import com.drameto.desktop.LastFmDesktop.flush
import com.drameto.desktop.LastFmDesktop.openInBrowser
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Opens Last.fm so the user can approve Klang, then polls every 3 seconds
 * for up to 5 minutes for the session. Hands a problem message, or null on
 * success, to [done]; the waiting flag is cleared in every case, also on
 * cancellation.
 */
internal suspend fun lastFmSignIn(keys: Pair<String, String>, done: (String?) -> Unit) {
    val message = try {
        val token = call(mapOf("method" to "auth.getToken"), keys)
            .optString("token")
            .ifEmpty { throw IOException("Last.fm didn't give a sign-in token") }
        openInBrowser("https://www.last.fm/api/auth/?api_key=${keys.first}&token=$token")

        // 300_000 ms is five minutes. Each poll waits 3 s first, so at most about 100 polls fit.
        val deadline = System.currentTimeMillis() + 300_000L
        var session: Session? = null
        while (session == null && System.currentTimeMillis() < deadline) {
            delay(3000L)
            session = try {
                val json = call(
                    mapOf("method" to "auth.getSession", "token" to token),
                    keys,
                ).getJSONObject("session")
                Session(
                    json.getString("key"),
                    json.optString("name", "your account"),
                    keys.first,
                    keys.second,
                )
            } catch (e: LastFmError) {
                // 14 = not approved yet; keep polling until the deadline
                if (e.code != 14) throw e
                null
            }
        }
        // Reached with null only when the deadline passed before approval.
        if (session == null) {
            throw IOException("Last.fm sign-in timed out. Try again and press “Yes, allow access” on last.fm.")
        }
        adopt(session)
        flush()
        // null is the success result handed to done.
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other LastFmError, and the timeout, reach done as their message text.
        e.message ?: "Couldn't connect to Last.fm"
    } finally {
        _waiting.value = false
    }
    // done runs after finally, so the waiting flag is already false when it sees the result.
    done(message)
}
