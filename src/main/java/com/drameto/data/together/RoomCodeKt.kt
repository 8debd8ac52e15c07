/*
 * Wraps room messages as base64 text by passing the room key and tag to Aead, and returns null
 * when decryption fails for any reason. It also holds the package's X25519 and base64 helpers, plus hex
 * conversions used for the room tag.
 */
@file:JvmName("RoomCodeKt")

package com.drameto.data.together

import com.drameto.data.sync.Aead
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/** Raw X25519 agreement with a peer's public key bytes. */
internal fun x25519(mine: X25519PrivateKeyParameters, peer: ByteArray): ByteArray {
    val agree = X25519Agreement().apply { init(mine) }
    val out = ByteArray(agree.agreementSize)
    // The peer key is read from offset 0 as a raw X25519 public key.
    agree.calculateAgreement(X25519PublicKeyParameters(peer, 0), out, 0)
    return out
}

internal fun b64e(b: ByteArray): String =
    java.util.Base64.getEncoder().encodeToString(b)

internal fun b64d(s: String): ByteArray? =
    runCatching { java.util.Base64.getDecoder().decode(s) }.getOrNull()

/** The same agreement, called on our own key. */
@JvmName("x25519With")
internal fun X25519PrivateKeyParameters.x25519(peer: ByteArray): ByteArray = x25519(this, peer)

/** `Aead.seal` under the room tag, as standard base64. */
fun roomSeal(key: ByteArray, tag: String, plain: String): String =
    java.util.Base64.getEncoder()
        .encodeToString(Aead.seal(key, plain.toByteArray(), tag))

/** Open a room blob; null on any failure. */
fun roomOpen(key: ByteArray, tag: String, sealed: String): String? =
    runCatching {
        val raw = java.util.Base64.getDecoder().decode(sealed)
        // A bad base64 string or a null result from openV2 (through !!) throws inside runCatching,
        // so either one gives null.
        String(Aead.openV2(key, raw, tag)!!)
    }.getOrNull()

/**
 * A negative byte is formatted as an unsigned value, for example -1 becomes "ff". Every byte gives
 * exactly two characters.
 */
fun ByteArray.toHex(): String =
    joinToString("") { "%02x".format(it) }

/**
 * Each pair of characters is read as base 16 and narrowed to a byte, for example "0aff" becomes
 * [10, -1].
 */
fun String.hexToBytes(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()
