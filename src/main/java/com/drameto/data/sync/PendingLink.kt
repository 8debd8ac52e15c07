/*
 * Carries a link code, expiry and check-word flow; confirm passes the user's match answer to the
 * decision.
 */
package com.drameto.data.sync

import kotlinx.coroutines.flow.Flow

/**
 * The short code and QR payload for the old device to display,
 * plus the check-word flow that ends with [confirm].
 */
class PendingLink(
    val code: String,
    val expiresAt: Long,
    val words: Flow<List<String>>,
    private val decision: LinkDecision,
) {
    /** The QR payload. */
    val qr: String get() = "klang://link/$code"

    /**
     * Answer the check-word question. Only valid once [words]
     * has been shown: it guards the decision, not the display.
     */
    fun confirm(matches: Boolean) {
        // Throws IllegalStateException until the decision reports its words shown.
        check(decision.wordsShown) { "the check words have not been shown yet" }
        decision.decide(matches)
    }

    /**
     * Prints only the code, leaving out expiry, words and decision.
     */
    override fun toString(): String = "PendingLink(code=$code)"
}
