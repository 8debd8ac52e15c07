/*
 * Groups one pull's records with a cursor and a more flag.
 */
package com.drameto.data.sync

class PullResult(
    val records: List<PulledRecord>,
    val cursor: Long,
    val more: Boolean,
)
