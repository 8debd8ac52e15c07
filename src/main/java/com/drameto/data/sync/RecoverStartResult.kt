package com.drameto.data.sync

/** What starting a recovery returns. */
class RecoverStartResult(
    val recoveryWrappedKey: ByteArray?,
    val recoverToken: String,
    /** The library's current key generation. */
    val keyGen: Int = 0,
    /** The recovery-code KEM private key and the recovery box, to unwrap the library key. */
    val recoveryKemPrivate: ByteArray? = null,
    val recoveryKemBox: ByteArray? = null,
    /** The keyring blob; open it after recovery for any old generations. */
    val keyring: ByteArray? = null,
)
