/*
 * Reports how far one import step has got, as done out of total.
 */
package com.drameto.data.accountsync

data class ImportProgress(
    val step: ImportStep,
    val done: Int,
    val total: Int,
)
