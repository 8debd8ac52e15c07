package com.drameto.data.sync

/** The sender half of a KEM exchange: the `ciphertext` for the recipient,
 *  and the shared `secret` the recipient recovers from it with its
 *  private key. */
class KemEncapsulation(
    val ciphertext: ByteArray,
    val secret: ByteArray,
)
