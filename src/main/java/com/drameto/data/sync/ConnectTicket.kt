/*
 * Serializable value holding a ticket string and the time it expires.
 */
package com.drameto.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class ConnectTicket(
    val ticket: String,
    val expiresAt: Long,
)
