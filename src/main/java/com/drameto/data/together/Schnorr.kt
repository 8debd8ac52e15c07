/*
 * Schnorr signatures over secp256k1 as BIP-340 defines them (32-byte x-only public keys, 64-byte
 * signatures, tagged SHA-256 hashes), the signatures relay events carry. Built on BouncyCastle's
 * curve arithmetic. Signing mixes fresh random bytes into the nonce, as BIP-340 recommends.
 */
package com.drameto.data.together

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.math.ec.ECPoint

/** BIP-340 Schnorr keys, signing and verifying. */
object Schnorr {
    private val curve = CustomNamedCurves.getByName("secp256k1")
    private val n: BigInteger = curve.n
    private val p: BigInteger = curve.curve.field.characteristic
    private val random = SecureRandom()

    /** A random secret key in [1, n-1], as 32 bytes. */
    fun newPrivateKey(): ByteArray {
        while (true) {
            val k = ByteArray(32).also { random.nextBytes(it) }
            val d = BigInteger(1, k)
            if (d.signum() > 0 && d < n) return k
        }
    }

    /** The x-only public key (32 bytes) of [secret]. */
    fun publicKey(secret: ByteArray): ByteArray = bytes(point(secret).affineXCoord.toBigInteger())

    /** Signs a 32-byte [message] with [secret]; a 64-byte signature. */
    fun sign(message: ByteArray, secret: ByteArray): ByteArray {
        val d0 = BigInteger(1, secret)
        require(d0.signum() > 0 && d0 < n) { "Not a secret key" }
        val pub = curve.g.multiply(d0).normalize()
        val d = if (pub.affineYCoord.toBigInteger().testBit(0)) n - d0 else d0
        val px = bytes(pub.affineXCoord.toBigInteger())
        val aux = ByteArray(32).also { random.nextBytes(it) }
        val t = bytes(d).also { b -> tagged("BIP0340/aux", aux).forEachIndexed { i, x -> b[i] = (b[i].toInt() xor x.toInt()).toByte() } }
        val k0 = BigInteger(1, tagged("BIP0340/nonce", t + px + message)).mod(n)
        check(k0.signum() != 0) { "Nonce is zero" }
        val r = curve.g.multiply(k0).normalize()
        val k = if (r.affineYCoord.toBigInteger().testBit(0)) n - k0 else k0
        val rx = bytes(r.affineXCoord.toBigInteger())
        val e = BigInteger(1, tagged("BIP0340/challenge", rx + px + message)).mod(n)
        return rx + bytes(k.add(e.multiply(d)).mod(n))
    }

    /** Whether [signature] is [publicKey]'s signature of [message]. */
    fun verify(message: ByteArray, publicKey: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != 32 || signature.size != 64) return false
        val pub = liftX(BigInteger(1, publicKey)) ?: return false
        val r = BigInteger(1, signature.copyOfRange(0, 32))
        val s = BigInteger(1, signature.copyOfRange(32, 64))
        if (r >= p || s >= n) return false
        val e = BigInteger(1, tagged("BIP0340/challenge", signature.copyOfRange(0, 32) + publicKey + message)).mod(n)
        val point = curve.g.multiply(s).add(pub.multiply(n - e)).normalize()
        if (point.isInfinity) return false
        return !point.affineYCoord.toBigInteger().testBit(0) && point.affineXCoord.toBigInteger() == r
    }

    private fun point(secret: ByteArray): ECPoint {
        val d = BigInteger(1, secret)
        require(d.signum() > 0 && d < n) { "Not a secret key" }
        return curve.g.multiply(d).normalize()
    }

    /** The point with x-coordinate [x] and an even y, or null when there is none. */
    private fun liftX(x: BigInteger): ECPoint? {
        if (x >= p) return null
        return runCatching { curve.curve.decodePoint(byteArrayOf(0x02) + bytes(x)).normalize() }.getOrNull()
    }

    private fun tagged(tag: String, data: ByteArray): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256")
        val t = sha.digest(tag.toByteArray(Charsets.UTF_8))
        sha.update(t); sha.update(t); sha.update(data)
        return sha.digest()
    }

    /** [v] as exactly 32 big-endian bytes. */
    private fun bytes(v: BigInteger): ByteArray {
        val raw = v.toByteArray()
        return when {
            raw.size == 32 -> raw
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> ByteArray(32 - raw.size) + raw
        }
    }
}
