/*
 * What a key rotation commits: the password proof, the generation left and the staged cursor, the
 * sessions and collections it covers, the new wrapped key, keyring, roster, recovery box and one
 * key box per kept device, and the device it removes, if any.
 */
package com.drameto.data.sync

class RotationCommit(
    val authKey: ByteArray,
    val fromGen: Int,
    val cursor: Long,
    val sessions: List<String>,
    val latest: List<String>,
    val append: List<String>?,
    val wrappedKey: ByteArray,
    val keyring: ByteArray,
    val roster: ByteArray,
    val rosterVersion: Int,
    val recoveryBox: ByteArray,
    val boxes: Map<String, ByteArray>,
    val removing: String?,
)
