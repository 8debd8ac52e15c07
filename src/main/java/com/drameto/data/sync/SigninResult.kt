package com.drameto.data.sync

/** session + wrapped key (+ keygen + opaque keyring). */
class SigninResult(
    val session: Session,
    val wrappedKey: ByteArray,
    val keyGen: Int = 0,
    val keyring: ByteArray? = null,
)
