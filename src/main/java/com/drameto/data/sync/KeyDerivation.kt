/*
 * Turns a password into key material in two stages. stretch encodes the chars to UTF-8, wipes the
 * intermediate copies and runs Argon2id with fixed costs to get a 32-byte master key, then
 * passwordKeys expands that master with HKDF-Blake2b under two distinct context strings. The HKDF,
 * Blake2b and HMAC helpers build a fresh BouncyCastle engine on every call and keep nothing
 * between calls. The only state the object holds is the SecureRandom behind newSalt.
 */
package com.drameto.data.sync

import java.nio.CharBuffer
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Key derivation helpers, built on the BouncyCastle "light" API.
 *
 * - password → Argon2id → 32-byte master key (memory-hard)
 * - master key → HKDF with a context string → independent sub-keys
 */
object KeyDerivation {

    /**
     * stretch rejects any other length, so a stored salt must be kept at exactly 16 bytes.
     */
    const val SALT_BYTES = 16

    // Argon2id cost parameters.
    private const val MEMORY_KIB = 64 * 1024   // 64 MiB
    /**
     * Argon2id is deterministic in these values: changing any cost constant changes every master
     * key, so passwords set up under the old values no longer give the same keys.
     */
    private const val PASSES = 3
    private const val PARALLELISM = 1
    private const val OUTPUT_BYTES = 32

    /**
     * One generator is shared by every newSalt call.
     */
    private val random = SecureRandom()

    /** Generate a fresh random salt. */
    fun newSalt(): ByteArray = ByteArray(SALT_BYTES).also { random.nextBytes(it) }

    /**
     * Stretch a password into a 32-byte master key using Argon2id with [salt].
     * The password chars are UTF-8 encoded into a throwaway byte buffer that is
     * zeroed as soon as the master key has been derived.
     */
    fun stretch(password: CharArray, salt: ByteArray): ByteArray {
        // Precondition: a salt of any other size throws IllegalArgumentException before any work
        // is done.
        require(salt.size == SALT_BYTES) { "salt must be $SALT_BYTES bytes" }
        val cb = CharBuffer.wrap(password)
        // encode returns a new ByteBuffer whose backing array can be larger than the encoded text;
        // remaining() is the exact byte count, for example 3 for "abc" and 2 for "é".
        val bb = StandardCharsets.UTF_8.encode(cb)
        // Copying exactly remaining() bytes keeps any spare capacity of the buffer out of the
        // Argon2 input.
        val pwBytes = ByteArray(bb.remaining()).also { bb.get(it) }
        // The array behind `bb` may still hold the password; wipe it too.
        if (bb.hasArray()) bb.array().fill(0)
        try {
            // With the constants above this runs 65536 KiB (64 MiB), 3 passes and one lane, and
            // returns 32 bytes, with no secret or additional data.
            return argon2id(
                password = pwBytes,
                salt = salt,
                memoryKiB = MEMORY_KIB,
                passes = PASSES,
                parallelism = PARALLELISM,
                length = OUTPUT_BYTES,
            )
        } finally {
            pwBytes.fill(0) // the encoded password never outlives the derivation
        }
    }

    // The raw algorithm, with the cost passed in. Zeroing the bytes is the
    // caller's job: only the caller knows which copies are secrets.
    internal fun argon2id(
        password: ByteArray,
        salt: ByteArray,
        memoryKiB: Int,
        passes: Int,
        parallelism: Int,
        length: Int,
        secret: ByteArray? = null,
        additional: ByteArray? = null,
    ): ByteArray {
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withMemoryAsKB(memoryKiB)
            .withIterations(passes)
            .withParallelism(parallelism)
            .apply {
                // secret and additional are set only when non-null; both change the output, so a
                // later derivation must pass the same ones to get the same key.
                secret?.let { withSecret(it) }
                additional?.let { withAdditional(it) }
            }
            .build()
        val gen = Argon2BytesGenerator()
        gen.init(params)
        val out = ByteArray(length)
        // The length of out decides how many bytes are generated.
        gen.generateBytes(password, out)
        return out
    }

    /**
     * Derive a [length]-byte sub-key from [ikm] using HKDF-SHA256 with a context
     * string [info], so keys derived with different context strings are
     * cryptographically independent even though they stem from the same input.
     */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: String, length: Int = 32): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        // info is encoded as UTF-8, so the same context text always gives the same bytes;
        // different info strings yield unrelated outputs from the same ikm.
        gen.init(HKDFParameters(ikm, salt, info.toByteArray(StandardCharsets.UTF_8)))
        val out = ByteArray(length)
        // RFC 5869 limits HKDF-SHA256 output to 255 × 32 = 8160 bytes.
        gen.generateBytes(out, 0, length)
        return out
    }
    /**
     * Salt-less form: a null salt is handed to HKDFParameters and BouncyCastle's HKDF handles it.
     */
    fun hkdf(ikm: ByteArray, info: String, length: Int = 32): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(HKDFParameters(ikm, null, info.toByteArray(StandardCharsets.UTF_8)))
        val out = ByteArray(length)
        gen.generateBytes(out, 0, length)
        return out
    }

    // Blake2b helpers.
    fun blake2b(data: ByteArray): ByteArray { //The standard 512-bit Blake2b hash
        // 512 bits gives a 64-byte digest, so out is 64 bytes.
        val d = Blake2bDigest(512)
        d.update(data, 0, data.size)
        val out = ByteArray(d.digestSize)
        d.doFinal(out, 0)
        return out
    }

    fun blake2b(data: ByteArray, bytes: Int): ByteArray { // A Blake2b hash of an explicit length.
        // The constructor takes bits, so bytes is multiplied by 8: 32 becomes 256 bits and a
        // 32-byte result.
        val d = Blake2bDigest(bytes * 8)
        d.update(data, 0, data.size)
        val out = ByteArray(d.digestSize)
        d.doFinal(out, 0)
        return out
    }

    fun hmacBlake2b(key: ByteArray, data: ByteArray): ByteArray {  // HMAC over Blake2b
        // The tag is the Blake2b-512 digest size, 64 bytes.
        val mac = HMac(Blake2bDigest(512))
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        val out = ByteArray(mac.macSize)
        mac.doFinal(out, 0)
        return out
    }

    /** HKDF-Blake2b: the same construction HKDF-SHA256 runs, so the two derivations
     *  expand a key by an identical method and differ only in the hash inside it. */
    fun hkdfBlake2b(ikm: ByteArray, salt: ByteArray?, info: String, length: Int = 32): ByteArray {
        // Same extract-and-expand as hkdf, with a 64-byte hash, so up to 255 × 64 bytes can be
        // expanded.
        val gen = HKDFBytesGenerator(Blake2bDigest(512))
        gen.init(HKDFParameters(ikm, salt, info.toByteArray(StandardCharsets.UTF_8)))
        val out = ByteArray(length)
        gen.generateBytes(out, 0, length)
        return out
    }
    fun hkdfBlake2b(ikm: ByteArray, info: String, length: Int = 32): ByteArray =
        hkdfBlake2b(ikm, null, info, length)

    /**
     * Derive the separate sign-in and unlock keys for a password + salt
     * pair in one call (one Argon2id, two HKDF expansions).
     */
    fun passwordKeys(password: CharArray, salt: ByteArray): PasswordKeys {
        // A single Argon2id run feeds both expansions.
        val master = stretch(password, salt)
        try {
            return PasswordKeys(
                // Both keys use HKDF-Blake2b (the v2 scheme).
                signIn = hkdfBlake2b(master, info = "klang sign-in v2"),
                unlock = hkdfBlake2b(master, info = "klang unlock v2"),
            )
        } finally {
            // Runs even if an expansion throws, so the master key is always wiped before
            // returning.
            master.fill(0)
        }
    }
}
