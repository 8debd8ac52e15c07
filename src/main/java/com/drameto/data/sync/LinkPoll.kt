package com.drameto.data.sync

/** The newcomer's view of its request. */
class LinkPoll(
    val status: LinkStatus,
    val peerPublicKey: ByteArray? = null,
    val claimerNonce: ByteArray? = null,
    val box: ByteArray? = null,
    val session: Session? = null,
    /** The KEM ciphertext, beside the box. */
    val kemCiphertext: ByteArray? = null,
)
