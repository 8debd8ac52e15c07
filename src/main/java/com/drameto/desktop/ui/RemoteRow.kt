/*
 * Groups an index, a song reference and its queue tier into one row.
 */
package com.drameto.desktop.ui

import com.drameto.data.library.SongRef
import com.drameto.data.model.QueueTier

class RemoteRow(
    val index: Int,
    val song: SongRef,
    val tier: QueueTier,
)
