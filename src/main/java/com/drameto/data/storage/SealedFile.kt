/*
 * Stores app data encrypted at rest as a header followed by separately sealed chunks. The
 * whole-file helpers and the streams read through SealedReader and write through
 * SealedOutputStream. A write always lands in a sibling .tmp file before replaceFile moves it into
 * place. The internal helpers hold the format's rules: newHeader and parseHeader build and check
 * the header, aad binds each chunk to its place, sealChunk and openChunk run Aead under
 * StorageKey's key, and shape derives the chunk count and plaintext length from the body size.
 */
package com.drameto.data.storage

import com.drameto.data.replaceFile
import com.drameto.data.sync.Aead
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.security.SecureRandom

/**
 * A sealed file is a fixed header, then independently-sealed chunks of up to
 * the header's chunk size in plaintext bytes.
 *
 * Header: `KLE`, a version byte (0x01), the file's 16-byte id, then the chunk size.
 * Each chunk is sealed with that id, its own index and whether it is the last one
 * folded into its AD, so chunks can neither be transplanted into another file,
 * shuffled within this one, nor lost from the end.
 */
object SealedFile {

    /**
     * The fourth magic byte is the version, so a file of any other version fails every magic
     * comparison and counts as unsealed.
     */
    private val MAGIC = byteArrayOf('K'.code.toByte(), 'L'.code.toByte(), 'E'.code.toByte(), 1)

    /** magic(4) + id(16) + chunk size(4). */
    internal const val HEADER = 24
    internal const val CHUNK = 64 * 1024

    /** Bytes one sealed chunk adds to its plaintext. */
    internal const val OVERHEAD = 41

    private val random = SecureRandom()

    /**
     * Files shorter than a header are rejected before any open, and any failure, such as an
     * unreadable file, counts as not sealed.
     */
    fun isSealed(file: File): Boolean = runCatching {
        file.length() >= HEADER && RandomAccessFile(file, "r").use { raf ->
            ByteArray(MAGIC.size).also { raf.readFully(it) }.contentEquals(MAGIC)
        }
    }.getOrDefault(false)

    fun isSealed(bytes: ByteArray): Boolean =
        bytes.size >= HEADER && bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)

    fun readBytes(file: File): ByteArray = SealedReader(file).use { r ->
        val n = r.length
        // A ByteArray is indexed by Int, so plaintext near Int.MAX_VALUE is refused before any
        // allocation is tried.
        if (n > Int.MAX_VALUE - 64) throw IOException("${file.name} is too big to read whole")
        ByteArray(n.toInt()).also { r.readFully(0, it, 0, it.size) }
    }

    fun readText(file: File): String = String(readBytes(file), Charsets.UTF_8)

    fun writeBytes(file: File, bytes: ByteArray) = write(file) { it.write(bytes) }

    fun writeText(file: File, text: String) = writeBytes(file, text.toByteArray(Charsets.UTF_8))

    /** Written to a sibling and moved into place on success, so a file named on disk
     *  was written whole or not at all. */
    fun write(file: File, content: (OutputStream) -> Unit) {
        // Parent directories are made first so the sibling .tmp can be created, and the finally
        // deletes that .tmp whether content, sealing or the move threw.
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        try {
            SealedOutputStream(tmp).use { content(it) }
            replaceFile(tmp, file)
        } finally {
            tmp.delete()
        }
    }

    /**
     * Closing the returned stream closes the SealedReader it wraps.
     */
    fun openStream(file: File): InputStream = SealedInputStream(SealedReader(file))

    /**
     * Whether the file is sealed, not empty, and both its first and last plaintext
     * bytes can be read back under the current key.
     */
    fun opens(file: File): Boolean = runCatching {
        if (!file.isFile || !isSealed(file)) return@runCatching false
        SealedReader(file).use { r ->
            if (r.length == 0L) return@use false
            val one = ByteArray(1)
            // Byte 0 lies in the first chunk and byte length-1 in the last, so both ends must
            // open, and each read must return exactly one byte; an empty plaintext or any
            // exception gives false.
            r.read(0, one, 0, 1) == 1 && r.read(r.length - 1, one, 0, 1) == 1
        }
    }.getOrDefault(false)

    /** Files directly in [dir] that are sealed but don't open. */
    fun unopenableIn(dir: File): List<File> =
        dir.listFiles().orEmpty().filter { it.isFile && isSealed(it) && !opens(it) }

    /** The length of what [write] was given. */
    fun plainLength(file: File): Long = SealedReader(file).use { it.length }

    internal fun newHeader(chunk: Int): Pair<ByteArray, ByteArray> {
        // A fresh random id for each file keeps its chunks from opening in another file, and the
        // id is returned beside the header in the form aad takes.
        val id = ByteArray(16).also(random::nextBytes)
        val h = ByteArray(HEADER)
        MAGIC.copyInto(h, 0)
        id.copyInto(h, MAGIC.size)
        // Chunk size, big-endian.
        h[20] = (chunk ushr 24).toByte(); h[21] = (chunk ushr 16).toByte()
        h[22] = (chunk ushr 8).toByte(); h[23] = chunk.toByte()
        return h to id
    }

    internal fun parseHeader(h: ByteArray): Header {
        if (h.size < HEADER || !h.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            throw IOException("not a sealed file")
        }
        // Untrusted input, checked before any chunk is opened.
        val chunk = ((h[20].toInt() and 0xff) shl 24) or ((h[21].toInt() and 0xff) shl 16) or
                ((h[22].toInt() and 0xff) shl 8) or (h[23].toInt() and 0xff)
        // Bytes 20 to 23 are read big-endian, each masked with 0xff so a high bit doesn't
        // sign-extend; for example, 00 01 00 00 gives 65536, which is CHUNK and lies inside the
        // accepted range of 16 to 1 shl 24.
        if (chunk !in 16..(1 shl 24)) throw IOException("bad chunk size")
        // The id is bytes 4 to 19, copied out of the header.
        return Header(h.copyOfRange(MAGIC.size, 20), chunk)
    }

    class Header(val id: ByteArray, val chunk: Int)

    /** All three matter. The index keeps chunks from being read out of order, the
     *  id from being moved between files, and the flag from being a dropped tail. */
    internal fun aad(id: ByteArray, index: Long, last: Boolean): String =
        "klang-storage|${id.joinToString("") { "%02x".format(it) }}|$index|${if (last) 1 else 0}"

    /**
     * When the range covers the whole array, the array is sealed as it is, and otherwise only the
     * range is copied.
     */
    internal fun sealChunk(id: ByteArray, index: Long, isLast: Boolean, plain: ByteArray, off: Int, len: Int) =
        Aead.seal(StorageKey.get(),
            if (off == 0 && len == plain.size) plain else plain.copyOfRange(off, off + len),
            aad(id, index, isLast))

    /**
     * A null from Aead.openV2 becomes an IOException, so a chunk that doesn't open with the
     * current key and this exact id, index and last flag stops the read.
     */
    internal fun openChunk(id: ByteArray, index: Long, isLast: Boolean, sealed: ByteArray): ByteArray =
        Aead.openV2(StorageKey.get(), sealed, aad(id, index, isLast))
            ?: throw IOException("A sealed file's chunk didn't open")

    /** A body is whole sealed chunks plus an optional tail; a remainder smaller than
     *  one chunk's overhead is a file that was cut. Returns the chunk count and the
     *  plaintext length. */
    internal fun shape(body: Long, chunk: Int): Pair<Long, Long> {
        // Example with chunk 65536: whole is 65577, and a body of 131295 gives full 2 and rest
        // 141, so 3 chunks and 2*65536+141-41 = 131172 plaintext bytes. A rest from 1 to 40 is a
        // cut tail, and a rest of 0 means the last chunk was full.
        val whole = chunk + OVERHEAD.toLong()
        val full = body / whole
        val rest = body % whole
        if (rest in 1 until OVERHEAD) throw IOException("A sealed file was cut short")
        if (body == 0L) throw IOException("A sealed file has no chunks")
        return if (rest == 0L) full to full * chunk else (full + 1) to (full * chunk + rest - OVERHEAD)
    }
}
