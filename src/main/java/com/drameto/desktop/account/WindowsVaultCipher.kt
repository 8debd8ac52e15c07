/*
 * Encrypts and decrypts byte arrays with Windows DPAPI through JNA, tied to the current Windows
 * user. The outer object and storageKey use different entropy, so data sealed by one cannot be
 * opened by the other.
 */
package com.drameto.desktop.account

import com.drameto.data.sync.VaultCipher
import com.sun.jna.platform.win32.Crypt32Util

/**
 * Seals data on Windows using DPAPI, bound to the current user.
 */
object WindowsVaultCipher : VaultCipher {
    /**
     * open must pass the same entropy that seal used, or DPAPI refuses to decrypt.
     */
    private val ENTROPY = "klang-vault-v1".toByteArray(Charsets.UTF_8)

    /** A second DPAPI cipher with its own entropy, for local storage. */
    val storageKey: VaultCipher = object : VaultCipher {
        private val entropy = "klang-storage-v1".toByteArray(Charsets.UTF_8)
        override fun seal(b: ByteArray): ByteArray =
            Crypt32Util.cryptProtectData(b, entropy, 0, "Klang", null)
        override fun open(b: ByteArray): ByteArray =
            Crypt32Util.cryptUnprotectData(b, entropy, 0, null)
    }

    override fun seal(b: ByteArray): ByteArray =
        Crypt32Util.cryptProtectData(b, ENTROPY, 0, "Klang", null)
    override fun open(b: ByteArray): ByteArray =
        Crypt32Util.cryptUnprotectData(b, ENTROPY, 0, null)
}
