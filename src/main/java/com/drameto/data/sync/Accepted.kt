package com.drameto.data.sync

/** An accepted record: its collection, id and version. */
class Accepted(
    val collection: String,
    val id: String,
    val version: Long,
)
