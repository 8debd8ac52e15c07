/*
 * The server's answer when a key rotation opens: its id, the roster and its version, the device
 * ids that hold live sessions, and the record cursor the rotation is staged up to.
 */
package com.drameto.data.sync

class RotationStart(
    val rotationId: String,
    val roster: ByteArray?,
    val rosterVersion: Int,
    val sessions: List<String>,
    val cursor: Long,
)
