/*
 * Holds one key per generation, from 0 up to current, and derives from them item ids, record keys
 * and pool identifiers. Generation 0 uses the RecordCrypto and SyncIds schemes, while later
 * generations use keys derived by HKDF under fixed labels. A keyring starts with first and grows
 * with next. seal encrypts the older keys under a key derived from the current one, and open
 * rebuilds the keyring from that blob plus the phone's current key. Keys are copied on entry and
 * whenever key returns one.
 */
package com.drameto.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class Keyring private constructor(
    val current: Int,
    private val keys: Map<Int, ByteArray>,
) {
    init {
        // For example, current 2 needs exactly {0, 1, 2}. A gap or an extra generation fails
        // construction.
        require(current >= 0 && keys.keys == (0..current).toSet()) {
            "a keyring holds every generation up to its own"
        }
    }

    /**
     * A copy, so a caller that zeroes it leaves the keyring intact. Null for an unknown
     * generation.
     */
    fun key(g: Int): ByteArray? = keys[g]?.copyOf()

    /**
     * Derives a fresh array on each call and returns null when the generation is absent.
     */
    fun recordKey(g: Int): ByteArray? = keys[g]?.let { l ->
        if (g == 0) RecordCrypto.recordKey(l) else KeyDerivation.hkdfBlake2b(l, "klang record v2")
    }

    fun itemId(collection: String, naturalKey: String, generation: Int = current): String {
        val l = requireNotNull(keys[generation]) { "no key for generation $generation" }
        // Generation 0 keeps its own id scheme. From generation 1 the id is an
        // HMAC under a key derived from that generation's L.
        if (generation == 0) return SyncIds.itemId(l, collection, naturalKey)
        var idKey = KeyDerivation.hkdfBlake2b(l, "klang id v2")
        try {
            val tag = KeyDerivation.hmacBlake2b(
                idKey,
                "$collection:$naturalKey".toByteArray(Charsets.UTF_8),
            )
            // The same collection, natural key and generation always give the same id.
            return Bytes.encode(tag).substring(0, 22)
        } finally {
            idKey.fill(0)
        }
    }

    /**
     * A 16-byte fingerprint that names this pool, derived from L_0 rather than
     * carrying L_0 itself.
     */
    fun recoveryFingerprint(): ByteArray =
        KeyDerivation.hkdfBlake2b(keys.getValue(0), "klang recovery fingerprint", 16)

    /** Identifies the pool for the sync state. Derived from L_0, like
     *  [recoveryFingerprint]. */
    fun stateOwner(): ByteArray = KeyDerivation.hkdf(keys.getValue(0), "klang sync state", 16)

    /**
     * One generation on. Pure: returns a new keyring holding copies of the
     * keys and leaves this one unchanged.
     */
    fun next(newKey: ByteArray): Keyring {
        // The keys are copied so that wiping either keyring never zeroes the other's arrays; for
        // example, current 1 with {0, 1} becomes current 2 with {0, 1, 2}.
        val copied = keys.mapValues { it.value.copyOf() }
        return Keyring(current + 1, copied + ((current + 1) to newKey.copyOf()))
    }

    /**
     * Generation 0 has no keyring. Otherwise the older keys are sealed under a
     * key derived from the current generation's L.
     */
    fun seal(): ByteArray? {
        if (current == 0) return null
        val l = keys.getValue(current)
        val sealKey = KeyDerivation.hkdfBlake2b(l, "klang keyring")
        // Only the older generations are stored, so current 3 writes entries 0, 1 and 2. open
        // supplies the current key itself.
        val bytes = json.encodeToString(
            Sealed.serializer(),
            Sealed(gen = current, keys = (0 until current).map { Entry(it, keys.getValue(it)) }),
        ).toByteArray(Charsets.UTF_8)
        try {
            // The AAD carries the generation, so open with a different g fails to decrypt.
            return Aead.seal(sealKey, bytes, aad(current))
        } finally {
            sealKey.fill(0)
            bytes.fill(0)
        }
    }

    fun wipe() {
        // Zeroes only the arrays this keyring holds; copies already handed out stay as they are.
        keys.values.forEach { it.fill(0) }
    }

    @Serializable
    private class Sealed(val gen: Int, val keys: List<Entry>)

    @Serializable
    private class Entry(
        @SerialName("g") val generation: Int,
        @Serializable(Base64UrlBytes::class)
        val key: ByteArray,
    )

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        private fun aad(g: Int): String = "klang keyring g=$g"

        fun first(l0: ByteArray): Keyring = Keyring(0, mapOf(0 to l0.copyOf()))

        /**
         * Rebuild from the blob and the phone's own L. Null rather than a
         * keyring for anything that does not open cleanly: a blob that fails to
         * decrypt, a blob that decrypts to the wrong generation, and keys that
         * disagree with the generation label.
         */
        fun open(l: ByteArray, g: Int, sealed: ByteArray?): Keyring? {
            // Generation 0 is valid only with no blob, matching seal returning null there.
            if (g == 0) return if (sealed == null) first(l) else null
            if (sealed == null) return null
            val sealKey = KeyDerivation.hkdfBlake2b(l, "klang keyring")
            val plain = try {
                // A failed open returns null, and finally still zeroes the derived key.
                Aead.openV2(sealKey, sealed, aad(g)) ?: return null
            } finally {
                sealKey.fill(0)
            }
            try {
                val inner = json.decodeFromString(Sealed.serializer(), plain.toString(Charsets.UTF_8))
                if (inner.gen != g) return null
                val older = inner.keys.associate { it.generation to it.key }
                // The listed generations must be exactly 0 until g, with none missing or extra.
                if (older.keys != (0 until g).toSet()) return null
                return Keyring(g, older + (g to l.copyOf()))
            } catch (_: Exception) {
                return null
            } finally {
                plain.fill(0)
            }
        }
    }
}
