/*
 * Declares a pair of byte-array transforms; the None object returns the very array it receives, so
 * the caller and the result share one array.
 */
package com.drameto.data.sync

/** Seals and opens byte blobs; [None] passes them through unchanged. */
interface VaultCipher {
    fun seal(b: ByteArray): ByteArray
    fun open(b: ByteArray): ByteArray
    object None : VaultCipher {
        override fun seal(b: ByteArray) = b
        override fun open(b: ByteArray) = b
    }
}
