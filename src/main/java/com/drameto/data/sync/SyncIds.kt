/*
 * Mints item ids in two ways. A natural key gets a deterministic HMAC-SHA256 over the collection
 * and key, under a sub-key derived from the library key. An item without a natural key gets a
 * random id.
 */
package com.drameto.data.sync

import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Client-minted item identity.
 *
 * The id is **derived**, not assigned: a keyed hash of the collection and the item's natural key.
 * The same key on two devices yields the same id. The HMAC key is derived from the library key, so
 * these ids are meaningful only to holders of that key.
 */
object SyncIds {
    /** Length of a derived id, in encoded characters. */
    const val LENGTH = 22

    private val random = SecureRandom()

    /** The stable, derived id for an item in [collection] keyed by [naturalKey]. */
    fun itemId(libraryKey: ByteArray, collection: String, naturalKey: String): String {
        // Keyed by a derived sub-key, not the library key itself.
        val key = KeyDerivation.hkdf(libraryKey, "klang id")
        try {
            val mac = Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(key, "HmacSHA256"))
            }
            val material = "$collection:$naturalKey".toByteArray(Charsets.UTF_8)
            // The 32-byte MAC is encoded and cut to its first LENGTH characters, so equal inputs
            // always give equal ids.
            return Bytes.encode(mac.doFinal(material)).substring(0, LENGTH)
        } finally {
            // Wipes the derived sub-key whether or not the hashing threw.
            key.fill(0)
        }
    }

    /** A fresh random id, for an item with no natural key to derive from. */
    fun randomId(): String {
        // Sixteen random bytes, encoded without truncation.
        val buf = ByteArray(16)
        random.nextBytes(buf)
        return Bytes.encode(buf)
    }
}
