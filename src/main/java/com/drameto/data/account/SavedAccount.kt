/*
 * Holds one saved account's identity, contact details, thumbnail and active flag.
 */
package com.drameto.data.account

data class SavedAccount(
    val id: String,
    val name: String,
    val email: String,
    val thumbnailUrl: String?,
    val active: Boolean,
)
