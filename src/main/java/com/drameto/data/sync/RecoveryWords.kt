/*
 * The 2048-word list that recovery phrases are spelled in (11 bits per word), and an index of the
 * words by their first four letters, which RecoveryCode uses to accept a word typed in full or
 * cut to four letters. Stand-in list: every word is two consonant-vowel syllables built from its
 * own index, so the first four letters of any two words differ. A phrase made with another list
 * does not decode here.
 */
package com.drameto.data.sync

/** Recovery phrase words, index 0..2047. */
object RecoveryWords {
    private const val CONSONANTS = "bdfghjklmnprstvz"
    private const val VOWELS = "aeiou"

    /** The words in index order. */
    val LIST: List<String> = (0 until 2048).map { i ->
        // 16 first consonants × 4 vowels × 16 consonants × 2 endings = 2048 distinct spellings.
        val c1 = CONSONANTS[i shr 7]
        val v1 = VOWELS[(i shr 5) and 3]
        val c2 = CONSONANTS[(i shr 1) and 15]
        val v2 = if (i and 1 == 0) VOWELS[4] else VOWELS[(i shr 5) and 3]
        "$c1$v1$c2$v2"
    }

    /** Each word's first four letters to its index. */
    val BY_PREFIX: Map<String, Int> = LIST.withIndex().associate { (i, w) -> w.take(4) to i }
}
