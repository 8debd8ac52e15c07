/*
 * Serves as a temporary sealed buffer that can be read while it is still being written. append
 * fills tail, and each time tail fills it is sealed into the next slot as a non-final chunk. read
 * serves sealed positions by unsealing them into a one-chunk cache, and later positions straight
 * from tail. No final chunk is ever written.
 */
package com.drameto.data.storage

import java.io.File
import java.io.RandomAccessFile

/**
 * Appends plaintext to a sealed file and serves reads of whatever has been
 * appended so far, the chunk still filling up included. The file is deleted
 * on close.
 */
class SealedSpool(private val file: File, private val chunk: Int = 65536) : AutoCloseable {

    private val raf = RandomAccessFile(file, "rw")
    private val id: ByteArray
    private val tail = ByteArray(chunk) // the chunk still filling up
    private var tailFilled = 0
    private var fullChunks = 0L
    private var cachedIndex = -1L
    private var cached = ByteArray(0)
    private val whole = (chunk + 41).toLong() // a sealed chunk: the plaintext chunk plus 41 bytes

    /**
     * Readable without the lock. It grows only after all of an append's bytes are in tail or on
     * disk.
     */
    @Volatile var length = 0L
        private set

    init {
        val (h, newId) = SealedFile.newHeader(chunk)
        id = newId
        raf.setLength(0)
        raf.write(h)
    }

    @Synchronized
    fun append(b: ByteArray, off: Int, len: Int) {
        var done = 0
        while (done < len) {
            val n = minOf(len - done, chunk - tailFilled)
            System.arraycopy(b, off + done, tail, tailFilled, n)
            tailFilled += n
            done += n
            if (tailFilled == chunk) {
                raf.seek(24 + fullChunks * whole)
                raf.write(SealedFile.sealChunk(id, fullChunks, isLast = false, tail, 0, chunk))
                fullChunks++
                tailFilled = 0
            }
        }
        length += len
    }

    @Synchronized
    fun read(pos: Long, b: ByteArray, off: Int, len: Int): Int {
        if (pos >= length) return -1
        if (len == 0) return 0
        val index = pos / chunk
        val inChunk = (pos % chunk).toInt()
        val n: Int
        if (index < fullChunks) {
            if (index != cachedIndex) {
                val sealed = ByteArray(whole.toInt())
                raf.seek(24 + index * whole)
                raf.readFully(sealed)
                // Every chunk here is sealed with isLast false, so it has to be opened the same
                // way.
                cached = SealedFile.openChunk(id, index, isLast = false, sealed)
                cachedIndex = index
            }
            n = minOf(len, chunk - inChunk)
            System.arraycopy(cached, inChunk, b, off, n)
        } else {
            // Positions at or past fullChunks * chunk are in tail. The check pos < length keeps
            // inChunk below tailFilled.
            n = minOf(len, tailFilled - inChunk)
            System.arraycopy(tail, inChunk, b, off, n)
        }
        return n
    }

    @Synchronized
    override fun close() {
        tail.fill(0)
        // The plaintext in memory is wiped before the file is deleted.
        cached.fill(0)
        raf.close()
        file.delete()
    }
}
