/*
 * Serializable record of a sync device, where fields with defaults may be absent from decoded
 * input.
 */
package com.drameto.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class Device(
    val id: String,
    val name: String,
    val createdAt: Long,
    val lastSyncAt: Long? = null,
    val current: Boolean = false,
    val kind: String? = null,
)
