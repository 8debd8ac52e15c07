/*
 * Checks ML-DSA-65 signatures against a base64 SPKI public key, and every failure collapses to
 * false.
 */
package com.drameto.data.update

import java.util.Base64

import org.bouncycastle.crypto.params.MLDSAParameters
import org.bouncycastle.crypto.params.MLDSAPublicKeyParameters
import org.bouncycastle.crypto.signers.MLDSASigner
import org.bouncycastle.crypto.util.PublicKeyFactory

/**
 * ML-DSA-65 signature verification. The key is SPKI-encoded base64, the payload ASCII, the signature
 * base64url. A key of any other parameter set, or anything malformed, verifies as false.
 */
object MlDsa {
    fun verify(publicKeyB64: String, payload: String, signatureB64Url: String): Boolean =
        runCatching {
            // A key of another algorithm fails the cast and is caught by runCatching.
            val key = PublicKeyFactory.createKey(Base64.getDecoder().decode(publicKeyB64))
                as MLDSAPublicKeyParameters
            // This return leaves verify itself because runCatching is inline; it keeps keys of
            // other ML-DSA parameter sets from being accepted.
            if (key.parameters != MLDSAParameters.ml_dsa_65) return false   // pin the parameter set
            val bytes = payload.toByteArray(Charsets.US_ASCII)
            val sig = MLDSASigner()
            sig.init(false, key)
            sig.update(bytes, 0, bytes.size)
            // The signature bytes use the URL-safe alphabet.
            sig.verifySignature(Base64.getUrlDecoder().decode(signatureB64Url))
        }.getOrDefault(false)
}
