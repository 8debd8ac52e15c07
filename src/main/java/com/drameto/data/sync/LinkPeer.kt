package com.drameto.data.sync

/** A link's status, with the peer's commitment and nonce once known. */
class LinkPeer(
    val status: LinkStatus,
    val commitment: ByteArray? = null,
    val nonce: ByteArray? = null,
)
