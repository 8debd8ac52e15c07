/*
 * Turns a SealedReader's positional reads into a sequential stream by keeping its own cursor. Each
 * read asks the reader for bytes at position and advances by the count returned, and close closes
 * the reader.
 */
package com.drameto.data.storage

import java.io.IOException
import java.io.InputStream
import kotlin.ranges.coerceIn

/**
 * Plaintext [InputStream] view over a [SealedReader]. Delegates positioning to
 * the reader; a mark is a saved position.
 */
class SealedInputStream(private val reader: SealedReader) : InputStream() {

    /** Where the next read starts. */
    var position = 0L
        private set
    private var marked = 0L

    val length: Long get() = reader.length

    fun seek(to: Long) {
        position = to.coerceIn(0, reader.length)
    }

    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int =
        reader.read(position, b, off, len).also { if (it > 0) position += it }

    override fun skip(n: Long): Long {
        val to = if (n > reader.length - position) reader.length else (position + n).coerceIn(0L, reader.length)
        // The old position is read before it is reassigned, so the result is the distance moved;
        // for example, position 10, length 15 and n 100 give to 15 and a result of 5.
        return to - position.also { position = to }
    }

    override fun available(): Int = (reader.length - position).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

    override fun markSupported() = true

    override fun mark(readlimit: Int) {
        marked = position
    }

    override fun reset() {
        // marked starts at 0, so reset without a prior mark rewinds to the start, and readlimit
        // never limits anything.
        position = marked
    }

    @Throws(IOException::class)
    override fun close() = reader.close()
}
