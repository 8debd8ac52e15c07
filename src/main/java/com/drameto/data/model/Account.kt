/*
 * The signed-in YouTube account as the account menu shows it, and the brand channels it can act
 * as.
 */
package com.drameto.data.model

/** The signed-in account: display name, e-mail and avatar. */
data class Account(
    val name: String,
    val email: String,
    val thumbnailUrl: String?,
)

/**
 * A channel the account can listen as. [pageId] and [dataSyncId] pick the brand channel; both
 * null mean the main channel.
 */
data class AccountChannel(
    val name: String,
    val pageId: String?,
    val dataSyncId: String?,
)
