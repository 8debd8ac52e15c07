/*
 * Wraps a sync account as a ConnectAccount by handing every call, the suspending ones included,
 * straight to that account, so the wrapper keeps no state of its own.
 */
package com.drameto.data.connect

import com.drameto.data.sync.KlangAccount

/**
 * Adapt the sync account to what Connect needs.
 */
fun KlangAccount.asConnectAccount(): ConnectAccount {
    // Inside the object below, this refers to the object itself, so the receiver is kept here.
    val account = this
    return object : ConnectAccount {
        override fun deviceId() = account.deviceId()
        override fun libraryKey() = account.libraryKey()
        override fun keyGen() = account.keyGen()

        override suspend fun catchUp() = account.catchUp()

        override suspend fun connectTicket(kind: String) = account.connectTicket(kind)

        override suspend fun devices() = account.devices()

        override suspend fun renameDevice(id: String, name: String) = account.renameDevice(id, name)

        override suspend fun removeDevice(id: String, password: CharArray) {
            account.removeDevice(id, password)
        }
    }
}
