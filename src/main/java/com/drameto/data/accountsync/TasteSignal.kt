/*
 * Serializable song signal, stamped with the report time, sent through sync.
 */
package com.drameto.data.accountsync

import com.drameto.data.model.Song
import kotlinx.serialization.Serializable

@Serializable
data class TasteSignal(
    val song: Song,
    val through: Boolean,
    val rank: Double,
    val at: Long,
)
