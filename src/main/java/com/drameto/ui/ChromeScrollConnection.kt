/*
 * Watches vertical scroll that nested scrolling has already consumed and flips the observable
 * inline flag once enough travel builds up in one direction. Holds freeze it, and expand() forces
 * it back open with a fresh count.
 */
package com.drameto.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Switches the chrome inline after scrolling [thresholdPx] one way and back after the same
 * distance the other way. Consumes nothing, so the list keeps all of its scroll.
 */
class ChromeScrollConnection(private val thresholdPx: Float) : NestedScrollConnection {

    /**
     * Backed by Compose state, so readers recompose when it flips.
     */
    var inline: Boolean by mutableStateOf(false)
        private set
    private var accumulated = 0f // dy: - means down, + means up
    internal var holds = 0 // number of reasons to have the chrome pinned open

    /** Opens the chrome back up and resets the accumulated scroll. */
    fun expand() {
        inline = false
        accumulated = 0f
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // While held, travel is not even accumulated, so scrolling during a hold never counts
        // later.
        if (holds > 0) return Offset.Zero // held open — ignore scrolling

        // Only the consumed delta counts, so scroll the list could not absorb is ignored.
        val dy = consumed.y
        if (dy == 0f) return Offset.Zero
        // on direction changes, start counting afresh
        if (accumulated > 0f && dy < 0f || accumulated < 0f && dy > 0f) accumulated = 0f
        // With threshold 100, -60 then -50 reaches -110, goes inline and resets. A +30 in between
        // would have reset the count first.
        accumulated += dy
        if (accumulated <= -thresholdPx && !inline) {
            inline = true // scrolling down — pack away
            accumulated = 0f
        } else if (accumulated >= thresholdPx && inline) {
            inline = false // scrolling up — open back up
            accumulated = 0f
        }
        return Offset.Zero // nothing extra consumed
    }

}
