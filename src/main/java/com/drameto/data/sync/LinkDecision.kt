/*
 * Records one approval decision. Only the first call to decide counts; later calls change nothing.
 */
package com.drameto.data.sync

import kotlinx.coroutines.CompletableDeferred

/** The decision for one approval: whether the check words were shown, and the answer. */
class LinkDecision {
    val answer = CompletableDeferred<Boolean>()

    /** Set once the check words have been shown. */
    @Volatile
    var wordsShown: Boolean = false

    /** True once the first decision was that the words did not match. */
    @Volatile
    var rejected: Boolean = false
        private set

    /** Completes the answer once: [matches] true approves, false rejects. */
    fun decide(matches: Boolean) {
        // complete returns true only for the first completion, so rejected reflects the first
        // answer alone.
        if (answer.complete(matches) && !matches) {
            rejected = true
        }
    }
}
