package com.drameto.data.sync

import kotlinx.serialization.Serializable

/** Per-item version and hybrid logical clock. */
@Serializable
data class ItemMeta(
    val version: Long,
    val hlc: Hlc,
)
