/*
 * Holds the device list for one keyring generation and turns it into a MAC-sealed byte envelope
 * and back. Edits never mutate: each returns a new Roster with n increased by one and an empty
 * digest. seal encodes the body once, records its BLAKE2b digest and wraps the body with an HMAC
 * keyed from the keyring's current key. verify recomputes that MAC over the received body bytes
 * and only parses the body when the tags match.
 */
package com.drameto.data.sync

import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The signed list of devices entitled to a keyring generation. It is sealed under a MAC derived from
 * the keyring's current key, so only holders of that key can produce or accept it.
 *
 * Held at exactly one generation ([gen]).
 */
class Roster private constructor(
    val gen: Int,
    /** Bumps on every edit. */
    val n: Long,
    val devices: List<Entry>,
    /** The recovery slot, or null until one is provisioned. */
    val recovery: ByteArray?,
) {
    class Entry(val id: String, val kem: ByteArray, val name: String)

    /** BLAKE2b of the sealed body bytes; empty until this roster has been sealed or verified. */
    var digest: ByteArray = ByteArray(0)
        /**
         * Only seal and verify assign it, so a freshly edited copy keeps the empty array until
         * sealed.
         */
        private set

    /** The body the MAC covers. */
    @Serializable private class Body(
        val gen: Int,
        val n: Long = 0,
        val devices: List<Wire>,
        @Serializable(with = Base64UrlBytes::class) val recovery: ByteArray? = null,
    )
    @Serializable private class Wire(
        val id: String,
        @Serializable(with = Base64UrlBytes::class) val kem: ByteArray,
        val name: String,
    )

    /** The sealed envelope: the encoded body and its encoded MAC. */
    @Serializable private class Outer(val body: String, val mac: String)

    /**
     * Any entry with the same id is dropped first, so ids stay unique and the replaced device
     * moves to the end: [a, b] with b gives [a, b'].
     */
    fun with(e: Entry): Roster = Roster(gen, n + 1, devices.filterNot { it.id == e.id } + e, recovery)
    fun without(id: String): Roster = Roster(gen, n + 1, devices.filterNot { it.id == id }, recovery)
    fun withRecovery(bs: ByteArray?): Roster = Roster(gen, n + 1, devices, bs)
    /**
     * Moves the roster to a new generation; it must then be sealed under a keyring whose current
     * is that gen.
     */
    fun only(ids: Set<String>, gen: Int): Roster = Roster(gen, n + 1, devices.filter { it.id in ids }, recovery)

    /** Seals for the keyring's current generation, which must be this roster's own. */
    fun seal(keyring: Keyring): ByteArray {
        require(keyring.current == gen) { "a roster is sealed for its own generation" }
        // These exact bytes are hashed, MACed and embedded, so verify checks the same bytes it
        // later parses.
        val body = json.encodeToString(Body.serializer(), Body(gen, n, devices.map { Wire(it.id, it.kem, it.name) }, recovery)).toByteArray()
        digest = KeyDerivation.blake2b(body)
        val tag = tag(keyring, body)
        return json.encodeToString(Outer.serializer(), Outer(Bytes.encode(body), Bytes.encode(tag))).toByteArray()
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** An empty roster at [gen], with no recovery slot. */
        fun empty(gen: Int): Roster = Roster(gen, 0, emptyList(), null)

        /** MAC over a generation-labelled prefix and the body, keyed from the keyring's current key;
         *  the key material is wiped afterwards. */
        private fun tag(keyring: Keyring, body: ByteArray): ByteArray {
            val mac = keyring.key(keyring.current)!!
            val km = KeyDerivation.hkdfBlake2b(mac, "klang roster")
            // The "g=" label binds the tag to the generation, so an identical body sealed for
            // generation 3 fails under generation 4.
            try { return KeyDerivation.hmacBlake2b(km, "klang roster g=${keyring.current}\n".toByteArray() + body) }
            finally { mac.fill(0); km.fill(0) }
        }

        fun verify(keyring: Keyring, sealed: ByteArray): Roster? = try {
            val o = json.decodeFromString(Outer.serializer(), String(sealed))
            val body = Bytes.decode(o.body)
            // A mismatch returns null before the body is parsed.
            if (!MessageDigest.isEqual(tag(keyring, body), Bytes.decode(o.mac))) null
            else {
                val b = json.decodeFromString(Body.serializer(), String(body))
                // A body naming another generation is rejected even when its MAC checks.
                if (b.gen != keyring.current) null else Roster(b.gen, b.n, b.devices.map { Entry(it.id, it.kem, it.name) }, b.recovery)
                    .also { it.digest = KeyDerivation.blake2b(body) }
            }
        } catch (_: Exception) { null }
    }
}
