/*
 * Hashes files with BLAKE2b-512 by streaming them in 64 KiB chunks and renders the digest as
 * lowercase hex.
 */
package com.drameto.data.update

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

import org.bouncycastle.jcajce.provider.digest.Blake2b

/** BLAKE2b-512 file digests. */
object FileDigest {
    /** Bouncy Castle's BLAKE2b-512, exposed as a [MessageDigest]. */
    fun blake2b(): MessageDigest = Blake2b.Blake2b512()

    /**
     * Two hex digits per byte, so a 64-byte BLAKE2b-512 digest gives 128 characters; %02x keeps
     * the leading zeros.
     */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** Streams the file through BLAKE2b-512 and returns the lowercase hex digest. */
    fun blake2bHex(file: File): String {
        // Each call uses a fresh instance.
        val digest = blake2b()
        FileInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return hex(digest.digest())
    }
}
