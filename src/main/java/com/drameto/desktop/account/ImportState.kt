/*
 * An immutable import snapshot holding progress per step and the pulled, finished and failed
 * flags, which default to empty and false.
 */
package com.drameto.desktop.account

import com.drameto.data.accountsync.ImportProgress
import com.drameto.data.accountsync.ImportStep

data class ImportState(
    val steps: Map<ImportStep, ImportProgress> = emptyMap(),
    val pulled: Boolean = false,
    val done: Boolean = false,
    val interrupted: Boolean = false,
)
