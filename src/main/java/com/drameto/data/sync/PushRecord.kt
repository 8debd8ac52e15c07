package com.drameto.data.sync

/** One record to store: the version read plus the sealed bytes. */
class PushRecord(val collection: String, val id: String, val baseVersion: Long, val data: ByteArray)
