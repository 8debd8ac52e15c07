/*
 * One serializable playlist operation: only p and op are required, and every other field defaults
 * to null when absent.
 */
package com.drameto.data.accountsync

import com.drameto.data.library.SmartRules
import com.drameto.data.library.SongRef
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistOp(
    val p: String,
    val op: String,
    val songs: List<SongRef>? = null,
    val videoId: String? = null,
    val before: String? = null,
    val name: String? = null,
    val rules: SmartRules? = null,
    val createdAt: Long? = null,
)
