package com.drameto.data.sync

/** A rejection: the server's current [version] and the bytes that won, if any. */
class PushConflict(val collection: String, val id: String, val version: Long, val data: ByteArray?)
