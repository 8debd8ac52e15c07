/*
 * Seals and opens byte arrays with XChaCha20-Poly1305 from Bouncy Castle. Each blob starts with a
 * version byte and its random nonce, so open can recover both from the blob alone. The aad string
 * is bound into the tag, so a blob opens only under the same aad it was sealed with.
 */
package com.drameto.data.sync

import java.nio.charset.StandardCharsets
import java.security.SecureRandom

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.XChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Vault AEAD. Vaults seal with **XChaCha20-Poly1305** (24-byte random nonce).
 *
 *  - v2: `[0x02][24-byte nonce][XChaCha20-Poly1305 ciphertext‖tag]`
 *
 * The AEAD algorithm is version-tagged by the first byte.
 */
object Aead {
    /**
     * AccountVault writes this same value as its own header byte.
     */
    const val V2: Byte = 0x02

    private const val TAG_BITS = 128
    /**
     * This must equal TAG_BITS / 8; openV2 uses it in the minimum-length check.
     */
    private const val TAG_BYTES = 16
    private const val NONCE_BYTES = 24

    private val random = SecureRandom()

    /** Encrypt [plain] to a versioned blob (AAD = [aad]). */
    fun seal(key: ByteArray, plain: ByteArray, aad: String): ByteArray {
        checkKey(key)
        // A new 24-byte nonce is drawn on each call, so one key can seal many blobs.
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val c = XChaCha20Poly1305()
        c.init(true, AEADParameters(KeyParameter(key), TAG_BITS, nonce, aad.toByteArray(StandardCharsets.UTF_8)))
        // getOutputSize counts the ciphertext plus the 16-byte tag, so 10 plaintext bytes give 1 +
        // 24 + 26 = 51.
        val out = ByteArray(1 + NONCE_BYTES + c.getOutputSize(plain.size))
        out[0] = V2
        nonce.copyInto(out, 1)
        val n = c.processBytes(plain, 0, plain.size, out, 1 + NONCE_BYTES)
        // doFinal writes the tag right after the n bytes that processBytes produced.
        c.doFinal(out, 1 + NONCE_BYTES + n)
        return out
    }

    /**
     * Decrypt and authenticate a blob. Throws [AeadException] on a wrong
     * key, tampered field, or malformed input. No plaintext is released on failure.
     */
    fun open(key: ByteArray, sealed: ByteArray, aad: String): ByteArray =
        openV2(key, sealed, aad) ?: throw AeadException("authentication failed")

    /**
     * Returns null instead of throwing for a short blob, a wrong version byte or a failed tag; a
     * key of the wrong length still throws.
     */
    fun openV2(key: ByteArray, sealed: ByteArray, aad: String): ByteArray? {
        require(key.size == 32) { "key must be 32 bytes" }
        // The minimum is 41 bytes: version, nonce and tag around an empty plaintext.
        if (sealed.size < 1 + NONCE_BYTES + TAG_BYTES || sealed[0] != V2) return null
        val c = XChaCha20Poly1305()
        c.init(false, AEADParameters(KeyParameter(key), TAG_BITS,
            sealed.copyOfRange(1, 1 + NONCE_BYTES), aad.toByteArray(StandardCharsets.UTF_8)))
        // ct counts the ciphertext and the tag together.
        val ct = sealed.size - 1 - NONCE_BYTES
        val pt = ByteArray(c.getOutputSize(ct))
        return try {
            val n = c.processBytes(sealed, 1 + NONCE_BYTES, ct, pt, 0)
            c.doFinal(pt, n)
            pt
        } catch (_: InvalidCipherTextException) {
            pt.fill(0) // partial plaintext from a failed authentication must not survive
            null
        }
    }

    private fun checkKey(key: ByteArray) {
        require(key.size == 32) { "key must be 32 bytes" }
        // All-zero keys are rejected before sealing.
        require(key.any { it != 0.toByte() }) { "key is all zeros" }
    }
}
