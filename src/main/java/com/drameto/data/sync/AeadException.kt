package com.drameto.data.sync

/** Authenticated decryption failed — wrong key, tampered bytes, or malformed blob. */
class AeadException(message: String, cause: Throwable? = null) : Exception(message, cause)
