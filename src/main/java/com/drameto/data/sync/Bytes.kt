/*
 * Converts bytes to and from unpadded base64url text with java.util.Base64.
 */
package com.drameto.data.sync

import java.util.Base64

/** Unpadded base64url encoding for byte fields. */
object Bytes {
    fun encode(b: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /**
     * The URL decoder also accepts input that still carries padding.
     */
    fun decode(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
}
