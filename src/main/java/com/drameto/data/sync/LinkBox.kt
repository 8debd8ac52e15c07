/*
 * Seals a library key, its rotation generation and an email into one AEAD box for a new device,
 * and opens such boxes again. Opening accepts two formats told apart only by the associated-data
 * label: the v2 label is tried first, then v1. Every plaintext buffer is zeroed in a `finally`
 * once sealed or parsed.
 */
package com.drameto.data.sync

import java.nio.charset.StandardCharsets

/**
 * The box a device hands to a new one: the vault's library key, sealed under a shared secret.
 */
object LinkBox {

    /**
     * Fixed library-key length, and the offset where the email starts.
     */
    private const val KEY_BYTES = 32
    // v2 carries the rotation generation; a v1 box (no generation) is read as gen 0.
    private const val AAD_V2 = "klang link box v2"
    /**
     * Used only when opening older boxes. `seal` never writes this label.
     */
    private const val AAD    = "klang link box"   // v1: key ‖ email

    /**
     * Seals the generation, the library key and the email under [shared].
     */
    fun seal(shared: ByteArray, libraryKey: ByteArray, gen: Int, email: String): ByteArray {
        // Generation is written big-endian. Gen 3 gives bytes 00 00 00 03, so a 32-byte key and a
        // 3-byte email make a 39-byte body.
        val body = byteArrayOf((gen ushr 24).toByte(), (gen ushr 16).toByte(),
                               (gen ushr 8).toByte(), gen.toByte()) +
            libraryKey + email.toByteArray(StandardCharsets.UTF_8)
        // The body is wiped even if sealing throws.
        return try { Aead.seal(shared, body, AAD_V2) } finally { body.fill(0) }
    }

    /** What a device gets when [shared] matches the other side's: the key, its generation, the email. */
    class Opened(val libraryKey: ByteArray, val gen: Int, val email: String)

    /** Opens both versions: a v2 box carries the rotation generation, a v1 box does not (gen 0).
     *  Tries v2 first. */
    fun open(shared: ByteArray, box: ByteArray): Opened {
        /**
         * A null result means the v2 label didn't authenticate, so control falls through to v1.
         */
        Aead.openV2(shared, box, AAD_V2)?.let { body ->
            try {
                // Layout: gen[0..4), key[4..36), email[36..).
                if (body.size <= 4 + KEY_BYTES) throw AeadException("link box is too short")
                // The size check above requires more than 36 bytes, so the email is never empty.
                // This decodes the big-endian generation.
                val gen = ((body[0].toInt() and 0xFF) shl 24) or ((body[1].toInt() and 0xFF) shl 16) or
                    ((body[2].toInt() and 0xFF) shl 8) or (body[3].toInt() and 0xFF)
                // Copies are returned because `body` is zeroed in `finally`.
                return Opened(body.copyOfRange(4, 4 + KEY_BYTES), gen,
                    String(body, 4 + KEY_BYTES, body.size - 4 - KEY_BYTES, StandardCharsets.UTF_8))
            } finally { body.fill(0) }
        }
        /**
         * Fails only if neither label opens the box.
         */
        val body = Aead.openV2(shared, box, AAD) ?: throw AeadException("link box didn't open")
        try {
            // At least one email byte is required after the key.
            if (body.size <= KEY_BYTES) throw AeadException("link box is too short")
            // The v1 layout has no generation, so it is reported as 0.
            return Opened(body.copyOf(KEY_BYTES), 0,
                String(body, KEY_BYTES, body.size - KEY_BYTES, StandardCharsets.UTF_8))
        } finally { body.fill(0) }
    }

}
