/*
 * Encodes 16 random bytes as a twelve-word recovery code, parses typed codes back, and derives
 * keys from them. generate passes fresh entropy to fromEntropy. normalize maps tokens to indices
 * and uses toEntropy only to verify the checksum. keys repeats that parse and feeds the recovered
 * entropy to BLAKE2b HKDF. Every entropy buffer is zeroed after use.
 */
package com.drameto.data.sync

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The forgotten-password recovery code — twelve words from the fixed list ([RecoveryWords]).
 *
 * 128 bits of entropy (a 16-byte value) plus a 4-bit checksum (the top bits of the
 * first byte of SHA-256 of that value), read as twelve 11-bit word indices.
 * [normalize] lowercases and splits on any run of non-letters; each word is looked up
 * by its first four letters and accepted when it is a prefix of at least four letters
 * of the listed word, or the whole word. The derived keys use the entropy as ikm.
 */
object RecoveryCode {
    /** Number of words in a recovery code. */
    const val WORDS = 12

    private const val ENTROPY_BYTES = 16

    private val random = SecureRandom()

    /** Generates a fresh recovery code from fresh entropy. */
    fun generate(): String {
        // Zeroed in finally so the raw entropy is wiped even if encoding throws.
        val entropy = ByteArray(ENTROPY_BYTES).also(random::nextBytes)
        return try {
            fromEntropy(entropy)
        } finally {
            entropy.fill(0)
        }
    }

    /**
     * The code for supplied entropy — deterministic.
     *
     * @param entropy exactly [ENTROPY_BYTES] bytes.
     */
    internal fun fromEntropy(entropy: ByteArray): String {
        require(entropy.size == ENTROPY_BYTES)
        val digest = MessageDigest.getInstance("SHA-256").digest(entropy)
        // Only the top four bits of this first digest byte are used.
        val checksum = digest[0].toInt() and 0xff
        // 128 entropy bits plus 4 checksum bits make twelve 11-bit words.
        val bits = ByteArray(ENTROPY_BYTES * 8 + 4)
        for (i in 0 until ENTROPY_BYTES * 8) {
            // Bits run most significant first: bit i is bit (7 - i%8) of byte i/8.
            bits[i] = ((entropy[i / 8].toInt() ushr (7 - (i % 8))) and 1).toByte()
        }
        for (i in 0 until 4) {
            // The four checksum bits fill positions 128..131, completing 132 = 12 × 11 bits.
            bits[ENTROPY_BYTES * 8 + i] = ((checksum ushr (7 - i)) and 1).toByte()
        }
        return (0 until WORDS).joinToString(" ") { w ->
            var n = 0
            // Each word reads 11 consecutive bits as an index 0..2047; entropy starting 0xFF 0xE0
            // makes the first eleven bits ones, so the first word is index 2047.
            for (b in 0 until 11) n = (n shl 1) or bits[w * 11 + b].toInt()
            RecoveryWords.LIST[n]
        }
    }

    /**
     * Normalizes a code to canonical spaced form, or `null` when it isn't a
     * valid recovery code (wrong word count, unknown word or failed checksum).
     */
    fun normalize(input: String): String? {
        // Case is ignored, and digits, punctuation and spaces all separate words; empty pieces
        // from leading or trailing separators are dropped.
        val tokens = input.lowercase()
            .split(Regex("[^a-z]+"))
            .filter { it.isNotEmpty() }
        if (tokens.size != WORDS) return null
        // The return inside map leaves normalize itself, so one unknown token makes the whole code
        // null.
        val indices = tokens.map { indexOf(it) ?: return null }
        val entropy = toEntropy(indices) ?: return null
        // Only the checksum verdict is needed here, so the rebuilt entropy is wiped at once.
        entropy.fill(0)
        return indices.joinToString(" ") { RecoveryWords.LIST[it] }
    }

    /** The list index of a token, matched by its first four letters, or null. */
    private fun indexOf(token: String): Int? {
        val i = RecoveryWords.BY_PREFIX[token.take(4)] ?: return null
        val word = RecoveryWords.LIST[i]
        // A token of four or more letters must prefix the listed word; a shorter one must equal it
        // exactly.
        return if ((token.length >= 4 && word.startsWith(token)) || token == word) i else null
    }

    /** Rebuilds the entropy from word indices, or null when the checksum fails. */
    private fun toEntropy(indices: List<Int>): ByteArray? {
        val bits = ByteArray(ENTROPY_BYTES * 8 + 4)
        for ((w, n) in indices.withIndex()) {
            // Inverse of fromEntropy: bit (10 - b) of word w's index goes to position w*11+b.
            for (b in 0 until 11) bits[w * 11 + b] = ((n ushr (10 - b)) and 1).toByte()
        }
        val entropy = ByteArray(ENTROPY_BYTES)
        for (i in 0 until ENTROPY_BYTES * 8) {
            entropy[i / 8] = (entropy[i / 8].toInt() or (bits[i].toInt() shl (7 - (i % 8)))).toByte()
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(entropy)
        val checksum = digest[0].toInt() and 0xff
        for (i in 0 until 4) {
            // A mismatched checksum bit wipes the partial entropy and rejects the code; a random
            // wrong word still passes these four bits with probability about 1/16.
            if (bits[ENTROPY_BYTES * 8 + i].toInt() != ((checksum ushr (7 - i)) and 1)) {
                entropy.fill(0)
                return null
            }
        }
        return entropy
    }

    /**
     * Derives the sign-in and unlock keys for a recovery code
     * (`BLAKE2b` HKDF of the entropy with the respective info string).
     *
     * @throws IllegalArgumentException when the code is not a recovery code.
     */
    fun keys(code: String): PasswordKeys {
        val normal = requireNotNull(normalize(code)) { "not a recovery code" }
        // The canonical words map back to their indices, and toEntropy recomputes the entropy
        // normalize discarded.
        val ikm = requireNotNull(toEntropy(normal.split(' ').map { RecoveryWords.LIST.indexOf(it) }))
        try {
            return PasswordKeys(
                KeyDerivation.hkdfBlake2b(ikm, "klang recovery words sign-in v2"),
                KeyDerivation.hkdfBlake2b(ikm, "klang recovery words unlock v2"),
            )
        } finally {
            // The ikm is wiped after both derivations, even when one throws.
            ikm.fill(0)
        }
    }
}
