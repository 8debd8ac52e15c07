/*
 * Wraps a symmetric key for one recipient with two key exchanges at once, X25519 and sntrup761.
 * Opening needs both secrets. seal and open lay the box out as fixed-width fields. Both sides feed
 * the two shared secrets, plus a hash of the exchanged public values, into boxKey to derive the
 * same key-encryption key. Secret intermediates are zeroed in finally blocks once consumed.
 */
package com.drameto.data.sync

import java.security.SecureRandom
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKEMExtractor
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKeyGenerationParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKeyPairGenerator
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimePrivateKeyParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimePublicKeyParameters

/** Hybrid X25519 + sntrup761 key boxes. Each private key is
 *  `x25519(32) ‖ sntrup761 private key`; each public key the same shape in
 *  public form — split at fixed offsets, never a delimiter the bytes could
 *  spell. */
object KeyBox {
    /**
     * Length of the raw X25519 key, which leads every private key, public key and box.
     */
    private const val X = 32

    // Field sizes of the sntrup761 private key stored after the X25519 key.
    private val PARTS = intArrayOf(191, 191, 1158, 191, 32)

    /**
     * One shared generator serves both keypair creation and the per-seal ephemeral keys.
     */
    private val random = SecureRandom()

    /** A fresh hybrid keypair as (public, private). */
    fun newPair(): Pair<ByteArray, ByteArray> {
        val x = X25519PrivateKeyParameters(random)
        val kem = SNTRUPrimeKeyPairGenerator().run {
            init(SNTRUPrimeKeyGenerationParameters(random, SNTRUPrimeParameters.sntrup761))
            generateKeyPair()
        }
        val priv = x.encoded + (kem.private as SNTRUPrimePrivateKeyParameters).encoded
        // This layout is what seal's 1190-byte check expects: 32 X25519 bytes, then the sntrup761
        // public encoding.
        val pub = x.generatePublicKey().encoded + (kem.public as SNTRUPrimePublicKeyParameters).encoded
        return pub to priv
    }

    /** The public half of a stored private key. Null on any malformation,
     *  never a throw. */
    fun publicOf(`private`: ByteArray): ByteArray? = runCatching {
        val pub = X25519PrivateKeyParameters(`private`, 0).generatePublicKey()
        // The sntrup761 public key comes from the pk field of the parsed private key, so no
        // separate public copy has to be stored.
        pub.encoded + kemPrivate(`private`).pk
    }.getOrNull()

    private fun kemPrivate(bs: ByteArray): SNTRUPrimePrivateKeyParameters {
        // 32 + 1763 = 1795 bytes exactly; any other length throws here, which callers turn into
        // null.
        require(bs.size == X + PARTS.sum()) { "bad private key" }
        var at = X
        // The also block advances at after each copy, giving slices 32–223, 223–414, 414–1572,
        // 1572–1763 and 1763–1795.
        val parts = PARTS.map { n -> bs.copyOfRange(at, at + n).also { at += n } }
        return SNTRUPrimePrivateKeyParameters(
            SNTRUPrimeParameters.sntrup761,
            parts[0],
            parts[1],
            parts[2],
            parts[3],
            parts[4],
        )
    }

    /** Seals [key] to [public].
     *
     *  The box is `ephemeralX ‖ KEM ciphertext ‖ AEAD-sealed key`, with a
     *  fresh X25519 key per seal. */
    fun seal(`public`: ByteArray, key: ByteArray, aad: String): ByteArray {
        // x25519(32) + sntrup761 public key(1158)
        require(`public`.size == 1190) { "bad public key" }
        val recipientX = `public`.copyOfRange(0, X)
        val recipientPk = `public`.copyOfRange(X, `public`.size)

        val ephemeral = X25519PrivateKeyParameters(random)
        val ephemeralX = ephemeral.generatePublicKey().encoded
        // The encapsulated secret is zeroed inside boxKey, so enc.secret is unusable afterwards.
        val enc = LinkCrypto.encapsulate(recipientPk)
        val x25519 = agree(ephemeral, recipientX)
        val kek = boxKey(x25519, enc.secret, `public`, ephemeralX, enc.ciphertext)
        return try {
            // Order matters: open reads the first 32 bytes as the ephemeral key and bytes 32 to
            // 1071 as the KEM ciphertext.
            ephemeralX + enc.ciphertext + Aead.seal(kek, key, aad)
        } finally {
            kek.fill(0)
        }
    }

    /** Opens a box sealed to this private key, or null when it cannot
     *  (wrong key, tampered, truncated). */
    fun open(`private`: ByteArray, box: ByteArray, aad: String): ByteArray? {
        // ephemeral X25519 key plus sntrup761 ciphertext
        val head = 1071
        // A box no longer than its header has no sealed payload to open.
        if (box.size <= head || `private`.size <= X) return null
        return try {
            val x = X25519PrivateKeyParameters(`private`, 0)
            val kem = kemPrivate(`private`)
            val ephemeralX = box.copyOfRange(0, X)
            val ciphertext = box.copyOfRange(X, head)
            val secret = SNTRUPrimeKEMExtractor(kem).extractSecret(ciphertext)
            val x25519 = agree(x, ephemeralX)
            // Rebuild the recipient public key exactly as seal() bound it.
            val recipientX = x.generatePublicKey().encoded
            // This must match seal's public argument byte for byte, since it feeds the salt hash;
            // any difference derives another key and the open fails.
            val boxPublic = recipientX + kem.pk
            val kek = boxKey(x25519, secret, boxPublic, ephemeralX, ciphertext)
            try {
                Aead.openV2(kek, box.copyOfRange(head, box.size), aad)
            } finally {
                kek.fill(0)
            }
        } catch (e: Exception) {
            // Any exception becomes null, whether from key parsing, secret extraction, agreement
            // or the AEAD open.
            null
        }
    }

    /** X25519 shared secret between [mine] and the peer's raw public key. */
    private fun agree(mine: X25519PrivateKeyParameters, peer: ByteArray): ByteArray {
        val agreement = X25519Agreement().apply { init(mine) }
        val out = ByteArray(agreement.agreementSize)
        // Reads the peer's 32-byte key at offset 0 and writes agreementSize bytes into out.
        agreement.calculateAgreement(X25519PublicKeyParameters(peer, 0), out, 0)
        return out
    }

    /** The box key is an HKDF expansion of BOTH secrets, salted with a hash
     *  of the recipient public key, the ephemeral key and the ciphertext.
     *  Both secrets are wiped here; the returned key is the caller's to
     *  wipe. */
    private fun boxKey(x25519: ByteArray, kemSecret: ByteArray, recipient: ByteArray, ephX: ByteArray, ct: ByteArray): ByteArray {
        val ikm = x25519 + kemSecret
        return try {
            // Hashing the recipient key, ephemeral key and ciphertext into the salt binds the
            // derived key to this exact exchange.
            KeyDerivation.hkdfBlake2b(ikm, KeyDerivation.blake2b(recipient + ephX + ct), INFO)
        } finally {
            ikm.fill(0)
            // The caller's arrays are zeroed in place, so neither secret can be reused after this
            // call.
            x25519.fill(0)
            kemSecret.fill(0)
        }
    }

    /**
     * This label is fed into every derivation, so changing it makes existing boxes unopenable.
     */
    private const val INFO = "klang key box v1" // crypto domain label, not prose
}
