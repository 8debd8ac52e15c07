/*
 * Envelope-encrypts a byte array. seal draws a random data key, hands it to the caller's wrap
 * callback, and writes a three-byte header, the wrapped key and the Aead output. open reverses
 * that layout, asks unwrap for the key and passes the remaining bytes to Aead.openV2. The data key
 * lives only inside each call and is wiped in a finally block.
 */
package com.drameto.data.sync

import java.security.SecureRandom

/**
 * The v2 key-wrap: a fresh 32-byte data key ("DK"), random per seal, is used to
 * encrypt the plaintext; the DK itself is wrapped and unwrapped by the caller
 * through [seal]'s `wrap` and [open]'s `unwrap`.
 *
 * Blob layout:  `[1: format 0x02][2: wrappedDk length, big-endian][wrappedDk][payload sealed with DK]`
 */
object KeyWrap {

    const val FORMAT: Byte = 0x02

    private val random = SecureRandom()

    /**
     * Seal [plain]; [wrap] receives the fresh 32-byte DK and must return it
     * wrapped. Returns the header and the wrapped DK followed by [plain]
     * sealed with the DK. The DK is zeroed before returning.
     */
    fun seal(plain: ByteArray, aad: String, wrap: (ByteArray) -> ByteArray): ByteArray {
        val dk = ByteArray(32).also { random.nextBytes(it) }
        try {
            // The callback gets the same array that is zeroed below, so it must not keep it.
            val wrappedDk = wrap(dk)
            val wLen = wrappedDk.size
            // Two header bytes hold the length, capping it at 65535.
            require(wLen <= 0xFFFF) { "wrapped key too long" }
            val header = ByteArray(3)
            header[0] = FORMAT
            // Big-endian: a length of 300 is written as 0x01, 0x2C.
            header[1] = (wLen shr 8).toByte()
            header[2] = wLen.toByte()
            return header + wrappedDk + Aead.seal(dk, plain, aad)
        } finally {
            dk.fill(0)
        }
    }

    /**
     * Open [blob], or return null if it is not v2, is malformed, or its DK
     * cannot be unwrapped. [unwrap] receives the wrapped DK and returns the DK.
     * The DK is zeroed before returning.
     */
    fun open(blob: ByteArray, aad: String, unwrap: (ByteArray) -> ByteArray?): ByteArray? {
        if (blob.size < 3 || blob[0] != FORMAT) return null
        val wLen = ((blob[1].toInt() and 0xFF) shl 8) or (blob[2].toInt() and 0xFF)
        // Rejects an empty wrapped key and requires at least one payload byte after it.
        if (wLen == 0 || 3 + wLen >= blob.size) return null
        val wrappedDk = blob.copyOfRange(3, 3 + wLen)
        val body = blob.copyOfRange(3 + wLen, blob.size)
        // A throwing unwrap counts as failure, and so does a key that is not 32 bytes long.
        val dk = runCatching { unwrap(wrappedDk) }.getOrNull()?.takeIf { it.size == 32 } ?: return null
        try {
            return Aead.openV2(dk, body, aad)
        } finally {
            // This zeroes the array unwrap returned, so the caller's copy is wiped as well.
            dk.fill(0)
        }
    }
}
