package com.drameto.data.sync

/** One server record with its version and bytes. */
class PulledRecord(val collection: String, val id: String, val version: Long, val data: ByteArray)
