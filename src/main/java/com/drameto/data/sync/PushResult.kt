/*
 * Groups a push's accepted entries and conflicts with a cursor value.
 */
package com.drameto.data.sync

class PushResult(
    val accepted: List<Accepted>,
    val conflicts: List<PushConflict>,
    val cursor: Long,
)
