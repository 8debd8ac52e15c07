/*
 * Runs one side of a device-linking exchange that combines an X25519 agreement with an sntrup761
 * key encapsulation. Each instance holds its own key pairs and publishes publicKey and
 * kemPublicKey. The peer calls encapsulate on that KEM key and keeps the secret, and this side
 * recovers the same secret with decapsulate. Both sides pass the agreement input, the KEM secret
 * and the two transcripts from transcriptA and transcriptB to sharedV3. commitment and newNonce
 * let a side commit to a nonce before revealing it, and words turns the shared key and both nonces
 * into four check words.
 */
package com.drameto.data.sync

import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKEMExtractor
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKEMGenerator
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKeyGenerationParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKeyPairGenerator
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimePrivateKeyParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimePublicKeyParameters

/**
 * Linking cryptography. A fresh X25519 key pair and a fresh sntrup761 KEM key pair per
 * instance; the shared key combines the X25519 agreement with the KEM secret.
 */
class LinkCrypto {
    /**
     * Generated once at construction and never replaced, so every sharedV3 call on one instance
     * uses the same private key.
     */
    private val privateKey = X25519PrivateKeyParameters(SecureRandom())

    /** The 32 public X25519 bytes. */
    val publicKey: ByteArray = privateKey.generatePublicKey().encoded

    /**
     * Built with the sntrup761 parameter set when the instance is created; decapsulate relies on
     * its private half.
     */
    private val kemPair: AsymmetricCipherKeyPair = run {
        val generator = SNTRUPrimeKeyPairGenerator()
        generator.init(
            SNTRUPrimeKeyGenerationParameters(SecureRandom(), SNTRUPrimeParameters.sntrup761),
        )
        generator.generateKeyPair()
    }

    /** The 1158 public KEM bytes. */
    val kemPublicKey: ByteArray = (kemPair.public as SNTRUPrimePublicKeyParameters).encoded

    /**
     * v3 shared key: the X25519 agreement followed by the KEM secret as input key
     * material, under HKDF-BLAKE2b salted by the BLAKE2b of both transcripts. The raw
     * key material is zeroed afterwards.
     */
    fun sharedV3(
        peerX: ByteArray,
        kemSecret: ByteArray,
        a: ByteArray,
        b: ByteArray,
    ): ByteArray {
        // Both length checks run before any key work, so malformed input fails with
        // IllegalArgumentException rather than inside the library.
        require(peerX.size == 32) { "bad peer key" }
        require(kemSecret.size == KEM_SECRET_BYTES) { "bad kem secret" }
        val agreement = X25519Agreement()
        agreement.init(privateKey)
        val dh = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(X25519PublicKeyParameters(peerX, 0), dh, 0)
        // The 32 agreement bytes followed by the 32-byte KEM secret give 64 bytes of key material.
        // The peer must join them in the same order to reach the same key.
        val ikm = dh + kemSecret
        // The finally block wipes dh and ikm whether derivation returns or throws.
        return try {
            deriveV3(ikm, a, b)
        } finally {
            dh.fill(0)
            ikm.fill(0)
        }
    }

    /** The decapsulating half of the exchange. */
    fun decapsulate(ciphertext: ByteArray): ByteArray {
        // Rejects any ciphertext that is not exactly KEM_CIPHERTEXT_BYTES long before it reaches
        // the extractor.
        require(ciphertext.size == KEM_CIPHERTEXT_BYTES) { "bad ciphertext" }
        return SNTRUPrimeKEMExtractor(kemPair.private as SNTRUPrimePrivateKeyParameters)
            .extractSecret(ciphertext)
    }

    companion object {
        /**
         * One generator serves both nonce creation and encapsulation.
         */
        private val random = SecureRandom()

        /** One side's transcript: its X25519 public key, then its public KEM key. */
        fun transcriptA(x: ByteArray, ek: ByteArray): ByteArray = x + ek

        /** The other side's transcript: its X25519 public key, then the KEM ciphertext. */
        fun transcriptB(x: ByteArray, ct: ByteArray): ByteArray = x + ct

        /** HKDF-BLAKE2b(ikm, salt = blake2b(a ++ b)), info "klang link v3". */
        internal fun deriveV3(ikm: ByteArray, a: ByteArray, b: ByteArray): ByteArray =
            KeyDerivation.hkdfBlake2b(
                ikm = ikm,
                salt = KeyDerivation.blake2b(a + b),
                info = "klang link v3",
            )

        /** 32-byte BLAKE2b over a domain tag, both inputs and the nonce. */
        fun commitment(a: ByteArray, b: ByteArray, nn: ByteArray): ByteArray =
            KeyDerivation.blake2b(
                "klang link commit v3".toByteArray(StandardCharsets.UTF_8) +
                    a + b + nn,
                bytes = 32,
            )

        /**
         * The four check words: four bytes of HKDF-BLAKE2b over the shared key, salted by
         * the BLAKE2b of both inputs and both nonces, each picking one word of the list.
         */
        fun words(
            shared: ByteArray,
            a: ByteArray,
            b: ByteArray,
            nn: ByteArray,
            np: ByteArray,
        ): List<String> {
            // The salt covers both transcripts and both nonces, so a change to any of them changes
            // the words. Four output bytes give one byte per word.
            val out = KeyDerivation.hkdfBlake2b(
                ikm = shared,
                salt = KeyDerivation.blake2b(a + b + nn + np),
                info = "klang link words v3",
                length = 4,
            )
            // Masking turns each byte into an index from 0 to 255, so LIST needs at least 256
            // entries; a byte of -3 becomes index 253.
            return List(4) { i -> LinkWords.LIST[out[i].toInt() and 0xff] }
        }

        /**
         * Each call returns NONCE_BYTES fresh random bytes.
         */
        fun newNonce(): ByteArray = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }

        /** Encapsulates the peer's public KEM key; the ciphertext is posted, the secret stays here. */
        fun encapsulate(peerKemPublic: ByteArray): KemEncapsulation {
            // The length is checked before the key is parsed, so a truncated or padded key fails
            // here.
            require(peerKemPublic.size == KEM_PUBLIC_KEY_BYTES) { "bad kem key" }
            val generator = SNTRUPrimeKEMGenerator(random)
            val result = generator.generateEncapsulated(
                SNTRUPrimePublicKeyParameters(SNTRUPrimeParameters.sntrup761, peerKemPublic),
            )
            return KemEncapsulation(result.encapsulation, result.secret)
        }

        const val KEM_PUBLIC_KEY_BYTES = 1158
        const val KEM_CIPHERTEXT_BYTES = 1039
        const val KEM_SECRET_BYTES = 32
        const val NONCE_BYTES = 16
    }
}
