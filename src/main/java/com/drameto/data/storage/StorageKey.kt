/*
 * Holds the 32-byte storage key for the process. init opens storage.key with the vault cipher. If
 * that fails, the file is renamed aside and create makes a random key, seals it to a temp file and
 * moves it into place without overwriting. get returns the loaded key or the test key, and
 * otherwise requires init to have run first.
 */
package com.drameto.data.storage

import com.drameto.data.sync.VaultCipher
import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.security.SecureRandom

/**
 * The key that seals storage, held once per run and never on disk in the open.
 *
 * It is kept in the root as storage.key, sealed with the vault cipher. If that
 * file no longer opens, it is set aside and a fresh key is made.
 */
object StorageKey {

    const val FILE_NAME = "storage.key"

    @Volatile private var key: ByteArray? = null
    @Volatile private var fresh = false
    @Volatile private var lost = false

    @Synchronized
    fun init(root: File, cipher: VaultCipher) {
        // Later calls keep the first key, so calling init again does nothing.
        if (key != null) return
        if (testKey != null) {
            // With a test key the vault still has to work; stop here if it doesn't.
            runCatching { cipher.seal(ByteArray(32)) }.onFailure { return }
        }
        val file = File(root, FILE_NAME)
        val loaded: ByteArray? = if (file.isFile) {
            // A file that fails to open, or opens to anything other than 32 bytes, is treated as
            // unreadable.
            runCatching { cipher.open(file.readBytes()) }.getOrNull()?.takeIf { it.size == 32 }
                ?: run {
                    // Don't delete what we can't read. Set it aside.
                    lost = true
                    file.renameTo(File(root, "$FILE_NAME.lost-${System.currentTimeMillis()}"))
                    null
                }
        } else null
        key = loaded ?: create(root, file, cipher)
    }

    private fun create(root: File, file: File, cipher: VaultCipher): ByteArray {
        val k = ByteArray(32).also { SecureRandom().nextBytes(it) }
        root.mkdirs()
        // The nanoTime suffix gives each attempt its own temp name.
        val tmp = File(root, "$FILE_NAME.${System.nanoTime()}.tmp")
        try {
            tmp.writeBytes(cipher.seal(k))
            // Without REPLACE_EXISTING the move never replaces a key that is
            // already on the disk.
            try {
                Files.move(tmp.toPath(), file.toPath())
            } catch (e: FileAlreadyExistsException) {
                // Another key got here first: adopt it.
                return cipher.open(file.readBytes()).also {
                    require(it.size == 32)
                }
            }
        } finally {
            // After a successful move tmp is gone, so this only removes leftovers from a failed
            // write or move.
            tmp.delete()
        }
        fresh = true
        return k
    }

    /** A new key was made this run. */
    val madeThisStart get() = fresh

    /** The old key would not open: whatever was sealed with it is gone. */
    val lostThisStart get() = lost

    /** A random key for tests, made when the system property klang.storage.testKey is "1". */
    private val testKey: ByteArray? by lazy {
        if (System.getProperty("klang.storage.testKey") == "1") ByteArray(32).also { SecureRandom().nextBytes(it) } else null
    }

    internal fun get(): ByteArray = key ?: testKey
        ?: error("The storage key isn't loaded yet (StorageKey.init)")

    /** Tests only: drops the loaded key and the flags. */
    @Synchronized
    internal fun forgetForTests() { key = null; fresh = false; lost = false }
}
