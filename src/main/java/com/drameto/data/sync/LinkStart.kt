package com.drameto.data.sync

/** A fresh link: its id, secret, pairing code and expiry. */
class LinkStart(
    val linkId: String,
    val secret: String,
    val code: String,
    val expiresAt: Long,
)
