/*
 * Holds a record's bytes in a collection with its old and new ids.
 */
package com.drameto.data.sync

class StagedRecord(
    val collection: String, val oldId: String, val newId: String,
    val data: ByteArray,
)
