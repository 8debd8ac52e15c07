package com.drameto.data.sync

/**
 * What this phone itself holds: its generation, the box, and the sealed
 * keyring.
 */
class KeysMine(
    val gen: Int,
    val box: ByteArray?,
    val keyring: ByteArray?,
)
