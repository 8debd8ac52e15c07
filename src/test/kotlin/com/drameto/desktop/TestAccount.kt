package com.drameto.desktop

import android.content.Context
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.HttpKlangApi
import com.drameto.data.sync.VaultCipher
import com.drameto.desktop.account.DesktopAccountSync
import java.io.File
import stubs.account.KlangAccountServer

/** The account stand-in and the one desktop sync that the tests share, started as main starts it. */
internal object TestAccount {
    val server: KlangAccountServer by lazy { KlangAccountServer.start() }

    fun start() {
        StorageKey.forgetForTests()
        StorageKey.init(File(Tones.dir, "app"), VaultCipher.None)
        DesktopAccountSync.init(Context(File(Tones.dir, "app")), HttpKlangApi(server.base), VaultCipher.None)
    }
}
