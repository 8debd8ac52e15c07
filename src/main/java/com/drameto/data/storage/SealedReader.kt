/*
 * Gives random read access to the plaintext of a sealed file. The constructor reads the 24-byte
 * header and derives the chunk count and plaintext length from the file size. read maps a position
 * to a chunk and an offset, unseals that chunk through chunk() and copies from it. Only the most
 * recent chunk is cached, so sequential reads unseal each chunk once.
 */
package com.drameto.data.storage

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** Random access to a sealed file, one chunk cached. */
class SealedReader(file: File) : AutoCloseable {

    private val raf = RandomAccessFile(file, "r")
    private val header: SealedFile.Header
    private val chunks: Long
    val length: Long
    private var cachedIndex = -1L
    private var cached = ByteArray(0)

    init {
        try {
            if (raf.length() < 24) throw IOException("not a sealed file")
            val h = ByteArray(24) // the header
            raf.readFully(h)
            header = SealedFile.parseHeader(h)
            val (n, plain) = SealedFile.shape(raf.length() - 24, header.chunk)
            chunks = n.toLong()
            length = plain
        } catch (e: Exception) {
            raf.close()
            throw e
        }
    }

    private fun chunk(index: Long): ByteArray {
        if (index == cachedIndex) return cached
        val whole = (header.chunk + 41).toLong() // a sealed chunk: the plaintext chunk plus 41 bytes
        val at = 24 + index * whole
        // Only the final chunk can be shorter than whole, so the size is clamped to the bytes left
        // in the file.
        val size = minOf(whole, raf.length() - at).toInt()
        val sealed = ByteArray(size)
        raf.seek(at)
        raf.readFully(sealed)
        cached = SealedFile.openChunk(header.id, index, isLast = index == chunks - 1, sealed)
        cachedIndex = index
        return cached
    }

    /** Reads up to len bytes from the plaintext at pos; -1 at the end. */
    fun read(pos: Long, b: ByteArray, off: Int, len: Int): Int {
        if (pos >= length) return -1
        if (len == 0) return 0
        val index = pos / header.chunk
        val inChunk = (pos % header.chunk).toInt()
        val c = chunk(index)
        // A read never crosses a chunk boundary. At pos 70000 with chunk 65536 it starts at offset
        // 4464 of chunk 1 and returns at most 61072 bytes.
        val n = minOf(len, c.size - inChunk)
        System.arraycopy(c, inChunk, b, off, n)
        return n
    }

    fun readFully(pos: Long, b: ByteArray, off: Int, len: Int) {
        var done = 0
        while (done < len) {
            val n = read(pos + done, b, off + done, len - done)
            // read returns -1 only at or past length, so this fires only when the range runs past
            // the plaintext.
            if (n < 0) throw EOFException()
            done += n
        }
    }

    override fun close() = raf.close()
}
