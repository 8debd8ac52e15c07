/*
 * Romanizes runs of precomposed Hangul syllables by the Revised Romanization of Korean: each
 * syllable splits into its initial, vowel and final jamo, and the commonest sound changes between
 * syllables are applied — a final carried over to a following silent ㅇ, ㄹㄹ and ㄴㄹ read as ll,
 * and nasal assimilation before ㄴ and ㅁ.
 */
package com.drameto.data.lyrics

/** Korean to Latin letters, for the romanized lyric line. */
object Hangul {
    private const val FIRST = 0xAC00
    private const val LAST = 0xD7A3

    private val INITIAL = arrayOf(
        "g", "kk", "n", "d", "tt", "r", "m", "b", "pp", "s", "ss", "", "j", "jj", "ch", "k", "t", "p", "h",
    )
    private val VOWEL = arrayOf(
        "a", "ae", "ya", "yae", "eo", "e", "yeo", "ye", "o", "wa", "wae", "oe", "yo", "u", "wo", "we",
        "wi", "yu", "eu", "ui", "i",
    )

    /** A final as said at the end of a syllable (before a consonant or a pause). */
    private val FINAL = arrayOf(
        "", "k", "k", "k", "n", "n", "n", "t", "l", "k", "m", "l", "l", "l", "p", "l", "m", "p", "p",
        "t", "t", "ng", "t", "t", "k", "t", "p", "t",
    )

    /**
     * A final carried over to a following syllable that starts with a silent ㅇ: (what stays on
     * this syllable, what the next one starts with).
     */
    private val CARRIED = arrayOf(
        "" to "", "" to "g", "" to "kk", "k" to "s", "" to "n", "n" to "j", "n" to "", "" to "d",
        "" to "r", "l" to "g", "l" to "m", "l" to "b", "l" to "s", "l" to "t", "l" to "p", "l" to "",
        "" to "m", "" to "b", "p" to "s", "" to "s", "" to "ss", "ng" to "", "" to "j", "" to "ch",
        "" to "k", "" to "t", "" to "p", "" to "",
    )

    /** Index of ㅇ among initials, ㄴ and ㄹ and ㅁ among initials, and ㄴ, ㄹ among finals. */
    private const val SILENT = 11
    private const val INIT_N = 2
    private const val INIT_R = 5
    private const val INIT_M = 6
    private const val FIN_N = 4
    private const val FIN_L = 8

    /** [run] romanized; characters that are not Hangul syllables pass through unchanged. */
    fun romanize(run: String): String {
        val out = StringBuilder()
        val chars = run.toCharArray()
        var i = 0
        // What the current syllable starts with when the previous one changed it.
        var carriedInitial: String? = null
        while (i < chars.size) {
            val c = chars[i].code
            if (c !in FIRST..LAST) {
                out.append(chars[i]); carriedInitial = null; i++; continue
            }
            val s = c - FIRST
            val initial = s / 588
            val vowel = (s % 588) / 28
            val final = s % 28
            out.append(carriedInitial ?: INITIAL[initial]).append(VOWEL[vowel])
            carriedInitial = null
            val next = chars.getOrNull(i + 1)?.code?.takeIf { it in FIRST..LAST }?.let { (it - FIRST) / 588 }
            when {
                final == 0 -> Unit
                next == null -> out.append(FINAL[final])
                next == SILENT -> {
                    val (stay, move) = CARRIED[final]
                    out.append(stay)
                    carriedInitial = move
                }
                // ㄹ+ㄹ and ㄴ+ㄹ and ㄹ+ㄴ are all said ll.
                (final == FIN_L || final == FIN_N) && (next == INIT_R || next == INIT_N && final == FIN_L) -> {
                    out.append("l"); carriedInitial = "l"
                }
                // Before ㄴ or ㅁ, stops become nasals: k→ng, t→n, p→m.
                next == INIT_N || next == INIT_M -> out.append(
                    when (FINAL[final]) {
                        "k" -> "ng"
                        "t" -> "n"
                        "p" -> "m"
                        else -> FINAL[final]
                    },
                )
                else -> out.append(FINAL[final])
            }
            i++
        }
        return out.toString()
    }
}
