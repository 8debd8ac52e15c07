/*
 * Seals and opens ConnectMessage values as Base64 AEAD text, with the key and AAD fixed for each
 * instance by gen. seal serializes with the shared json settings, encrypts, and prefixes nonzero
 * generations; open accepts only text whose generationOf matches, strips the prefix and reverses
 * those steps, returning null on any failure. destroy zeroes the derived key in place.
 */
package com.drameto.data.connect

import com.drameto.data.sync.Aead
import com.drameto.data.sync.KeyDerivation
import kotlinx.serialization.json.Json
import java.util.Base64

/** E2E over the Connect tunnel: messages are sealed with an AEAD key derived from
 *  the library key. Generations: g0 uses AAD "klang connect" and is sent unprefixed;
 *  later generations carry "G<n>:" + sealed under a blake2b-derived key. A
 *  ciphertext is accepted only at its own generation: no fallback, no trial
 *  decrypt. */
class ConnectCrypto(libraryKey: ByteArray, val gen: Int = 0) {
    private val key = if (gen == 0)
        KeyDerivation.hkdf(libraryKey, KEY_INFO, 32)
    else
        KeyDerivation.hkdfBlake2b(libraryKey, KEY_INFO_V2, 32)
    /**
     * Nonzero generations put the number into the AAD, for example "klang connect g=3".
     */
    private val aad = if (gen == 0) AAD else "klang connect g=$gen"

    fun seal(m: ConnectMessage): String {
        val ct = Aead.seal(key, json.encodeToString(ConnectMessage.serializer(), m).toByteArray(), aad)
        val b64 = Base64.getEncoder().encodeToString(ct)
        return if (gen == 0) b64 else "G$gen:$b64"
    }

    fun open(data: String): ConnectMessage? = try {
        if (generationOf(data) != gen) return null // other generation: fail closed
        // With gen 2, "G2:abc" gives the body "abc".
        val body = if (gen == 0) data else data.substringAfter(':')
        val plain = Aead.openV2(key, Base64.getDecoder().decode(body), aad) ?: return null
        json.decodeFromString(ConnectMessage.serializer(), plain.decodeToString())
    } catch (e: Exception) {
        // Bad Base64, failed authentication and malformed JSON all end here as null.
        null
    }

    fun destroy() = key.fill(0)

    companion object {
        // HKDF info for generation 0 keys.
        private const val KEY_INFO = "klang connect key"
        // blake2b info for keys of later generations.
        private const val KEY_INFO_V2 = "klang connect key v2"
        private const val AAD = "klang connect"
        val json = Json {
            ignoreUnknownKeys = true
            classDiscriminator = "type"
            encodeDefaults = false
        }

        /** Generation prefix of a rendezvous ciphertext: "G<n>:…" → n, else 0
         *  (the unprefixed g0 format). Readable without decrypting. */
        fun generationOf(data: String): Int {
            if (!data.startsWith("G")) return 0
            // For "G12:x" this parses "12"; with no colon the empty default fails to parse and
            // gives 0.
            val n = data.substring(1).substringBefore(':', "").toIntOrNull() ?: return 0
            return if (n >= 0) n else 0
        }
    }
}
