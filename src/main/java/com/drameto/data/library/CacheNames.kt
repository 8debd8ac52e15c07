/*
 * Turns any text into a fixed, hashed hex name.
 */
package com.drameto.data.library

import com.drameto.data.sync.KeyDerivation

// Maps an arbitrary string to a filesystem-safe name: the hex form of its BLAKE2b digest.
object CacheNames {
    fun of(text: String): String {
        val digest = KeyDerivation.blake2b(text.toByteArray())
        // Signed bytes format unsigned and zero-padded: -1 gives "ff", 10 gives "0a".
        return digest.joinToString("") { "%02x".format(it) }
    }
}
