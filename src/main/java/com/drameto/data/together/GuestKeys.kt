/*
 * Generates a fresh X25519 key pair and an SNTRUP761 key pair for each instance, and exposes only
 * their encoded public halves. hello and keys wrap those public keys, base64-encoded, into
 * outgoing messages. agree and decapsulate use the private keys this instance keeps to derive
 * shared secrets from the host's X25519 key and from a KEM ciphertext.
 */
package com.drameto.data.together

import java.security.SecureRandom
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKEMExtractor
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKeyGenerationParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeKeyPairGenerator
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimeParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimePrivateKeyParameters
import org.bouncycastle.pqc.crypto.ntruprime.SNTRUPrimePublicKeyParameters

/** Guest-side secrets + public keys for one Hello. The X25519 private
 *  stays here (it is needed to finish the ECDH); the SNTRUP761 private
 *  stays in the key pair for decapsulation. Only the public parts go
 *  over the wire. */
class GuestKeys {
    private val xPrivate: X25519PrivateKeyParameters =
        X25519PrivateKeyParameters(SecureRandom())
    val x = xPrivate.generatePublicKey().encoded
    private val kemPair: AsymmetricCipherKeyPair = SNTRUPrimeKeyPairGenerator().apply {
        init(SNTRUPrimeKeyGenerationParameters(SecureRandom(), SNTRUPrimeParameters.sntrup761))
    }.generateKeyPair()
    val kem = (kemPair.public as SNTRUPrimePublicKeyParameters).encoded

    fun hello(name: String) = Msg.Hello(name, b64e(x), b64e(kem))
    /**
     * Every call sends the same public keys as hello, with only the epoch changed, because fresh
     * keys come only from a new instance.
     */
    fun keys(epoch: Int) = Msg.Keys(epoch, b64e(x), b64e(kem))

    /** X25519 shared secret with the host's public key. */
    internal fun agree(hostX: ByteArray): ByteArray =
        x25519(xPrivate, hostX)

    /**
     * The ciphertext must have been made against kem, since decapsulation uses the SNTRUP761
     * private key that kemPair keeps.
     */
    internal fun decapsulate(ct: ByteArray): ByteArray =
        SNTRUPrimeKEMExtractor(kemPair.private as SNTRUPrimePrivateKeyParameters).extractSecret(ct)
}
