/*
 * Streams plaintext into a sealed file through one chunk-sized buffer. write fills the buffer, a
 * full buffer is sealed as a non-final chunk at slot index, and close seals the remainder as the
 * final chunk. In append mode the constructor unseals the last chunk back into the buffer, so
 * later writes continue that chunk and its next sealing overwrites it in place. index always names
 * the slot the buffer will be sealed into.
 */
package com.drameto.data.storage

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile

/**
 * An OutputStream that seals what it writes, never holding more than one chunk.
 * Closing is the end of the file and is required ([close] writes the last
 * chunk). Not thread-safe; one writer at a time.
 *
 * An existing file may be reopened for more bytes: reopening opens its last
 * chunk back up as a partial buffer, and close() writes the final chunk as the
 * last one again.
 */
class SealedOutputStream(
    file: File,
    append: Boolean = false,
    private val chunk: Int = 65536,
) : OutputStream() {

    private val raf = RandomAccessFile(file, "rw")
    private val id: ByteArray
    private val buffer: ByteArray
    private val whole: Long // a sealed chunk on disk: the plaintext chunk plus 41 bytes
    private var filled = 0
    private var index = 0L
    private var closed = false

    init {
        try {
            if (append && raf.length() > 0) {
                val h = ByteArray(24) // the header
                raf.readFully(h)
                val header = SealedFile.parseHeader(h)
                id = header.id
                buffer = ByteArray(header.chunk)
                whole = (header.chunk + 41).toLong()
                // When appending, the header's chunk size wins over the constructor argument. The
                // last chunk starts after n-1 full strides and runs to the end of the file, so it
                // can be shorter than whole.
                val n = SealedFile.shape(raf.length() - 24, header.chunk).first.toLong()
                val lastAt = 24 + (n - 1) * whole
                val sealed = ByteArray((raf.length() - lastAt).toInt())
                raf.seek(lastAt)
                raf.readFully(sealed)
                // Opening it as the last chunk checks that it really was final. index stays on it
                // so that it is rewritten rather than followed.
                val tail = SealedFile.openChunk(id, n - 1, isLast = true, sealed)
                tail.copyInto(buffer)
                filled = tail.size
                index = n - 1
            } else {
                raf.setLength(0)
                val (h, newId) = SealedFile.newHeader(chunk)
                id = newId
                buffer = ByteArray(chunk)
                whole = (chunk + 41).toLong()
                raf.write(h)
            }
        } catch (e: Exception) {
            // raf is closed here because a failed constructor returns no object whose close could
            // do it.
            raf.close()
            throw e
        }
    }

    /**
     * For example, with the default 65536 the stride is 65577, so chunk 2 starts at 24 + 2 * 65577
     * = 131178.
     */
    private val chunkAt: Long get() = 24 + index * whole

    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, len: Int) {
        if (closed) throw IOException("closed")
        var at = off
        var left = len
        while (left > 0) {
            // Sealing waits until more bytes arrive for a full buffer. A buffer that is exactly
            // full at close is therefore sealed as the last chunk, and no empty final chunk
            // follows it.
            if (filled == buffer.size) {
                writeChunk(last = false) // a full buffer is never the last one
                index++
                filled = 0
            }
            val n = minOf(left, buffer.size - filled)
            System.arraycopy(b, at, buffer, filled, n)
            filled += n
            at += n
            left -= n
        }
    }

    private fun writeChunk(last: Boolean) {
        val sealed = SealedFile.sealChunk(id, index, last, buffer, 0, filled)
        raf.seek(chunkAt)
        raf.write(sealed)
        raf.setLength(chunkAt + sealed.size) // overwriting may shrink the file
    }

    /**
     * Seals the partial buffer as a last chunk without advancing index. The next sealing of this
     * slot overwrites it.
     */
    override fun flush() { if (!closed) writeChunk(last = true) }

    override fun close() {
        if (closed) return
        try {
            writeChunk(last = true)
        } finally {
            closed = true
            buffer.fill(0)
            raf.close()
        }
    }
}
