package com.drameto.data.sync

import kotlinx.serialization.Serializable

/** A pending local change, push-ready: the record envelope plus its HLC stamp. */
@Serializable
class OutboxEntry(
    val collection: String,
    val id: String,
    val hlc: Hlc,
    @Serializable(with = Base64UrlBytes::class) val data: ByteArray,
)
