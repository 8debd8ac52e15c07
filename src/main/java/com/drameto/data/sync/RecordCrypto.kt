/*
 * Encrypts sync records as JSON-serialized Envelopes with an AEAD whose associated data names the
 * record's collection and id. The keyring overloads choose the key by generation: seal uses the
 * keyring's current one, and open reads it back with generationOf. Generation 0 goes through the
 * byte-array overloads, which write and expect no header. On every path, plaintext and key buffers
 * are zeroed in finally blocks.
 */
package com.drameto.data.sync

import kotlinx.serialization.json.Json

object RecordCrypto {
    fun recordKey(libraryKey: ByteArray): ByteArray = KeyDerivation.hkdf(libraryKey, "klang record")

    fun seal(recordKey: ByteArray, collection: String, id: String, envelope: Envelope): ByteArray {
        val plain = json.encodeToString(Envelope.serializer(), envelope).toByteArray(Charsets.UTF_8)
        // With collection:id as associated data, a ciphertext copied under another id or
        // collection fails to open; the plaintext is wiped even if sealing throws.
        try { return Aead.seal(recordKey, plain, aad = "$collection:$id") } finally { plain.fill(0) }
    }

    // Per-record generation header: `'K'`,`'G'`, then the generation as a big-endian u32.
    private const val HEADER_MAGIC_K = 'K'.code.toByte()
    /**
     * Generation 258 gives the header 'K','G',0,0,1,2, and generationOf rebuilds 1 shl 8 or 2 =
     * 258; only records longer than six bytes are checked for a header.
     */
    private const val HEADER_MAGIC_G = 'G'.code.toByte()

    /** The generation a sealed record was written under, or 0 for an object without a header. */
    fun generationOf(sealed: ByteArray): Int =
        if (sealed.size > 6 && sealed[0] == HEADER_MAGIC_K && sealed[1] == HEADER_MAGIC_G)
            ((sealed[2].toInt() and 0xff) shl 24) or ((sealed[3].toInt() and 0xff) shl 16) or
                ((sealed[4].toInt() and 0xff) shl 8) or (sealed[5].toInt() and 0xff)
        else 0

    /** Seal with the keyring's current generation; generation 0 writes no header. */
    fun seal(keyring: Keyring, collection: String, id: String, envelope: Envelope): ByteArray {
        val gen = keyring.current
        // A keyring with no key for its current generation makes the !! throw rather than seal
        // under some other key.
        val key = keyring.recordKey(gen)!!
        try {
            if (gen == 0) return seal(key, collection, id, envelope)
            val plain = json.encodeToString(Envelope.serializer(), envelope).toByteArray(Charsets.UTF_8)
            return try {
                val header = byteArrayOf(
                    HEADER_MAGIC_K, HEADER_MAGIC_G,
                    (gen ushr 24).toByte(), (gen ushr 16).toByte(), (gen ushr 8).toByte(), gen.toByte(),
                )
                // The generation is also in the associated data, so a record whose header is
                // changed to another generation does not authenticate.
                val body = Aead.seal(key, plain, aad = "$collection:$id:g$gen")
                header + body
            } finally { plain.fill(0) }
        } finally { key.fill(0) }
    }

    /**
     * Open a sealed record, reading its generation from the header and picking the key from the
     * keyring. Returns null on a wrong key or a generation this keyring doesn't hold.
     */
    fun open(keyring: Keyring, collection: String, id: String, sealed: ByteArray): Envelope? {
        val gen = generationOf(sealed)
        // Records without the 'K','G' prefix count as generation 0 and are sent to the headerless
        // open below.
        val key = keyring.recordKey(gen) ?: return null
        try {
            if (gen == 0) return open(key, collection, id, sealed)
            // The six header bytes are dropped first; openV2 reports failure as null, whereas the
            // byte-array open catches AeadException.
            val plain = Aead.openV2(key, sealed.copyOfRange(6, sealed.size), aad = "$collection:$id:g$gen") ?: return null
            return try {
                json.decodeFromString(Envelope.serializer(), String(plain, Charsets.UTF_8))
            } catch (_: IllegalArgumentException) {
                null
            } finally { plain.fill(0) }
        } finally { key.fill(0) }
    }

    fun open(recordKey: ByteArray, collection: String, id: String, sealed: ByteArray): Envelope? {
        val plain = try {
            Aead.open(recordKey, sealed, aad = "$collection:$id")
        } catch (_: AeadException) {
            return null
        }
        return try {
            // Malformed or incomplete JSON surfaces as IllegalArgumentException and becomes null;
            // unknown fields are skipped by the json configuration.
            json.decodeFromString(Envelope.serializer(), String(plain, Charsets.UTF_8))
        } catch (_: IllegalArgumentException) {
            null
        } finally {
            plain.fill(0)
        }
    }

    private val json = Json { ignoreUnknownKeys = true }
}
