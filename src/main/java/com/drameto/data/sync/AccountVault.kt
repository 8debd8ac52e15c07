/*
 * Persists the account state as one file: save serializes [Stored] to JSON, seals it under a fresh
 * per-save key that the cipher wraps (unless the cipher is None), writes it to an owner-only temp
 * file and moves that over the vault. load runs the same path backwards and returns null on any
 * failure. Every public method synchronizes on the instance, so a load never interleaves with a
 * save or clear on the same object.
 */
package com.drameto.data.sync

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom

import kotlinx.serialization.json.Json

/**
 * The account vault: one file holding the serialized [Stored] account state.
 *
 * On-disk, with a [VaultCipher]: `[0x02][2-byte wrapped key length][wrapped key][Aead blob]`,
 * where a fresh random key, wrapped by the cipher, seals the JSON payload.
 * With [VaultCipher.None] the file is the plain JSON payload.
 */
class AccountVault(
    private val file: File,
    private val cipher: VaultCipher = VaultCipher.None,
) {
    /**
     * Unknown JSON keys are skipped, so a payload with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Checked once per instance; it decides between creating files with POSIX permission
     * attributes and the setReadable/setWritable fallback.
     */
    private val posix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix")
    /**
     * The temp file sits in the vault's own directory, so the later move stays within one
     * directory; being a getter, it is rebuilt from file on each use.
     */
    private val tmp get() = File(file.absoluteFile.parentFile, file.name + ".tmp")

    /**
     * The full account state, or null when no vault file exists or it can't be
     * opened or decoded. A wrong key also lands here (the AEAD won't open).
     */
    @Synchronized
    fun load(): Stored? {
        // A missing path or a directory yields null before anything is read.
        if (!file.isFile) return null
        return try {
            // With a cipher, the JSON is decoded only after openVault has authenticated the bytes.
            json.decodeFromString(Stored.serializer(), String(openVault(file.readBytes()), Charsets.UTF_8))
        } catch (_: Exception) {
            // A bad header, a failed unwrap or authentication, and bad JSON all end here, so
            // callers cannot tell them apart.
            null
        }
    }

    /** Replaces the whole account state, atomically via a temp file. */
    @Synchronized
    fun save(stored: Stored) {
        // The parent directory is created owner-only before the temp file is made inside it.
        file.absoluteFile.parentFile?.let { ownerOnlyDir(it) }
        val plain = json.encodeToString(Stored.serializer(), stored).toByteArray(Charsets.UTF_8)
        // When a cipher is set, sealVault zeroes plain after use, so plain must not be read after
        // this line.
        val sealed = sealVault(plain)
        // Any leftover temp is deleted and a new one created with owner-only permissions before
        // any byte is written.
        createOwnerOnly(tmp)
        FileOutputStream(tmp).use { fos ->
            fos.write(sealed)
            fos.flush()
            fos.fd.sync() // fsync before the atomic rename
        }
        try {
            // REPLACE_EXISTING lets the move overwrite the previous vault; with ATOMIC_MOVE a
            // reader sees either the whole old file or the whole new one.
            Files.move(tmp.toPath(), file.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            // Same-directory move without the atomic guarantee.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Builds the version byte, a 2-byte big-endian wrapped-key length, the wrapped key and then
     * the Aead blob; a 300-byte wrapped key gives the header 0x02, 0x01, 0x2C.
     */
    private fun sealVault(plain: ByteArray): ByteArray {
        if (cipher === VaultCipher.None) return plain
        val key = ByteArray(32).also { random.nextBytes(it) }
        try {
            val wrapped = cipher.seal(key)
            // The length has to fit in the two header bytes.
            require(wrapped.size <= 0xFFFF) { "wrapped vault key too long" }
            val header = byteArrayOf(Aead.V2,
                (wrapped.size shr 8).toByte(), wrapped.size.toByte())
            return header + wrapped + Aead.seal(key, plain, VAULT_AAD)
        } finally {
            // Both the data key and the plaintext are zeroed even when wrapping or sealing throws.
            key.fill(0)
            plain.fill(0)
        }
    }

    /**
     * Reads the header that sealVault writes: bytes 0x01, 0x2C give n = 256 + 44 = 300, so the
     * wrapped key is bytes 3 to 302 and the Aead blob starts at byte 303.
     */
    private fun openVault(bytes: ByteArray): ByteArray {
        if (cipher === VaultCipher.None) return bytes
        require(bytes.size > 3 && bytes[0] == Aead.V2) { "not a v2 vault" }
        val n = ((bytes[1].toInt() and 0xFF) shl 8) or (bytes[2].toInt() and 0xFF)
        // At least one byte must follow the wrapped key; a shorter file throws here, and load
        // turns that into null.
        require(3 + n < bytes.size) { "bad vault key length" }
        val key = cipher.open(bytes.copyOfRange(3, 3 + n))
        try {
            return Aead.open(key, bytes.copyOfRange(3 + n, bytes.size), VAULT_AAD)
        } finally {
            // The unwrapped key is zeroed whether or not Aead.open succeeds.
            key.fill(0)
        }
    }

    @Synchronized
    fun clear() {
        // Removes both the vault and any temp left by an interrupted save; the delete results are
        // ignored.
        file.delete()
        tmp.delete()
    }

    /**
     * An existing directory keeps its current permissions; only a missing one is created.
     */
    private fun ownerOnlyDir(dir: File) {
        if (dir.isDirectory) return
        if (posix) {
            Files.createDirectories(
                dir.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
        } else {
            dir.mkdirs(); restrict(dir)
        }
    }

    private fun createOwnerOnly(f: File) {
        // Deleting first is needed because Files.createFile fails when the file already exists.
        f.delete()
        if (posix) {
            Files.createFile(
                f.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        } else {
            f.createNewFile(); restrict(f)
        }
    }

    private fun restrict(f: File) {
        // Read and write are first cleared for everyone and then granted back to the owner only.
        f.setReadable(false, false); f.setWritable(false, false)
        f.setReadable(true, true); f.setWritable(true, true)
    }

    private companion object {
        val random = SecureRandom()
        const val VAULT_AAD = "klang vault"
    }
}
