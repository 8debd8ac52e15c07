/*
 * Places a tonic and mode on the Camelot wheel and measures how far apart two keys sit on it.
 */
package com.drameto.playback.mix

import kotlin.math.abs

/**
 * A song's KEY on the Camelot wheel: 12 positions hold all 24 keys, and a relative
 * major/minor pair shares the same wheel number.
 */
data class Key(val tonic: Int, val minor: Boolean, val confidence: Float) {
    val camelot get() = "${camelotNumber}${if (minor) "A" else "B"}"
    /** 1..12, the Camelot ring position (relative major/minor share one number). */
    val camelotNumber: Int get() {
        val major = if (minor) (tonic + 3) % 12 else tonic   // relative major is 3 semitones up
        // C major (0) gives 8B; A minor (9) lifts to C, so it is 8A.
        return (7 * major % 12 + 7) % 12 + 1                 // +7 semitones per wheel step
    }
    val name: String get() = NOTES[tonic] + if (minor) " minor" else " major"

    /** Wheel distance: 0 perfect, 1 adjacent, larger = clashy. */
    fun distance(other: Key): Int {
        val n = abs(camelotNumber - other.camelotNumber).let { minOf(it, 12 - it) }
        val same = minor == other.minor   // moving between the A and B of one position is distance 0
        // Crossing between A and B adds one step unless the numbers match: 8A to 9B is 2, and 8A
        // to 8B is 0.
        return if (same) n else n + if (n == 0) 0 else 1
    }

    companion object { private val NOTES = listOf("C", "D♭", "D", "E♭", "E", "F", "F♯", "G", "A♭", "A", "B♭", "B") }
}
