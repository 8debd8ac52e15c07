/*
 * Defines what the Connect layer needs from the sync account: the device id, the library key and
 * key generation that key the tunnel, ticket minting, and listing, renaming and removing devices.
 */
package com.drameto.data.connect

import com.drameto.data.sync.ConnectTicket
import com.drameto.data.sync.Device

interface ConnectAccount {
    /** Sync device id. */
    fun deviceId(): String?

    /** Library key material keying the Connect tunnel. */
    fun libraryKey(): ByteArray?

    /** Current rendezvous key generation (0 by default). */
    fun keyGen(): Int = 0

    /** One-shot catch-up; false by default. */
    suspend fun catchUp(): Boolean = false

    /** Mint a Connect ticket of the given kind. */
    suspend fun connectTicket(kind: String): ConnectTicket

    /** A ticket for the Connect relay. */
    suspend fun ticket(): ConnectTicket = connectTicket("connect")
    suspend fun devices(): List<Device>
    suspend fun renameDevice(id: String, name: String)
    suspend fun removeDevice(id: String, password: CharArray)
}
