/*
 * Checks Ed25519 signatures against a base64 SPKI public key and returns a plain boolean for every
 * outcome.
 */
package com.drameto.data.update

import java.util.Base64

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.util.PublicKeyFactory

/** Ed25519 signature verification. */
object Ed25519 {
    /**
     * Verifies an Ed25519 signature: [publicKeyB64] is SPKI-encoded base64, [payload] is the exact
     * signed byte string (ASCII), [signatureB64Url] is base64url. Anything malformed verifies as false.
     */
    fun verify(publicKeyB64: String, payload: String, signatureB64Url: String): Boolean =
        runCatching {
            // A key that isn't Ed25519 fails this cast, and runCatching turns that, like any
            // decoding error, into false.
            val key = PublicKeyFactory.createKey(
                Base64.getDecoder().decode(publicKeyB64),
            ) as Ed25519PublicKeyParameters
            // The signer sees the payload's ASCII bytes, so the signed string must match byte for
            // byte.
            val bytes = payload.toByteArray(Charsets.US_ASCII)
            val sig = Ed25519Signer()
            sig.init(false, key)
            sig.update(bytes, 0, bytes.size)
            sig.verifySignature(Base64.getUrlDecoder().decode(signatureB64Url))
        }.getOrDefault(false)
}
