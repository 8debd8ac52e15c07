/*
 * A serializable named playlist; rules default to SmartRules() and createdAt to creation time in
 * epoch milliseconds.
 */
package com.drameto.data.library

import kotlinx.serialization.Serializable

@Serializable
data class SmartPlaylist(
    val id: String,
    val name: String,
    val rules: SmartRules = SmartRules(),
    val createdAt: Long = System.currentTimeMillis(),
)
