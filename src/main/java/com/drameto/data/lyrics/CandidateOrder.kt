/*
 * Compares lyrics quality candidates by their order field, so sorting puts the smallest order
 * first.
 */
package com.drameto.data.lyrics

/** Sorts candidates by ascending order value. */
private object CandidateOrder : Comparator<LyricsQuality.Candidate> {
    override fun compare(a: LyricsQuality.Candidate, b: LyricsQuality.Candidate): Int =
        compareValues(a.order, b.order)
}
