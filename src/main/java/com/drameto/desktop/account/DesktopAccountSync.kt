/*
 * Holds the one desktop sync instance, which init creates with an API, a cipher and a name for
 * this PC. Later init calls are ignored, and alertText turns sync alerts into user-facing text.
 */
package com.drameto.desktop.account

import android.content.Context

import com.drameto.data.accountsync.SyncAlert
import com.drameto.data.sync.HttpKlangApi
import com.drameto.data.sync.KlangApi
import com.drameto.data.sync.VaultCipher

object DesktopAccountSync {

    /**
     * Reading current before init throws, so callers check isStarted first.
     */
    lateinit var current: DesktopSync
        private set

    val isStarted: Boolean get() = ::current.isInitialized

    fun init(
        context: Context,
        api: KlangApi = defaultApi(context),
        cipher: VaultCipher = WindowsVaultCipher,
    ) {
        if (isStarted) return
        current = DesktopSync(context, api, cipher, deviceName())
    }

    fun alertText(alert: SyncAlert): String =
        when (alert) {
            SyncAlert.SIGNED_OUT_ELSEWHERE ->
                "This PC was signed out of your Klang account. Sign in again to keep your library in step."
            SyncAlert.UNREACHABLE ->
                "Klang hasn't been able to sync for 3 days. Everything is still on this PC."
            SyncAlert.SIGN_IN_AGAIN ->
                "Your Klang account has a new key. Sign in again on this PC to keep your library in step."
        }

    /**
     * Joins the host and OS names, so host PC1 on Windows 11 gives "PC1 · Windows 11". With no
     * host name only the OS is returned, and a blank OS name falls back to Windows.
     */
    fun deviceName(): String {
        val os = System.getProperty("os.name").orEmpty().ifBlank { "Windows" }
        val host = System.getenv("COMPUTERNAME")?.trim().orEmpty()
        return if (host.isNotEmpty()) "$host · $os" else os
    }

    private fun defaultApi(context: Context): KlangApi = HttpKlangApi()
}
