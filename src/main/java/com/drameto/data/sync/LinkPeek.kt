package com.drameto.data.sync

/** The other device's name and its public KEM key. */
class LinkPeek(
    val deviceName: String,
    val kemPublicKey: ByteArray,
)
