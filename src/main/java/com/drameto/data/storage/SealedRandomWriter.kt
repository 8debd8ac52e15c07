/*
 * Builds a sealed file from writes that may arrive in any order and overlap. Each write is split
 * at chunk boundaries. The bytes land in a pending buffer for their chunk, and a BitSet records
 * which offsets have arrived. Once every offset is present, the chunk is sealed into its fixed
 * slot and its plaintext is dropped. close requires every chunk to be sealed.
 */
package com.drameto.data.storage

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.BitSet

/**
 * A sealed file filled by random writes, in any order. Plaintext is never
 * scattered through the file: a chunk lives in memory until every byte of it
 * has arrived, only then is it sealed, and it is written once.
 *
 * The total length must be known up front.
 */
class SealedRandomWriter(
    file: File,
    private val total: Long,
    private val chunk: Int = 65536,
) : AutoCloseable {

    private val raf = RandomAccessFile(file, "rw")
    /**
     * For example, a total of 150000 with chunk 65536 gives (150000 + 65535) / 65536 = 3 chunks. A
     * total of zero still gives one chunk.
     */
    private val count = if (total == 0L) 1L else (total + chunk - 1) / chunk
    private val id = run {
        val (h, id) = SealedFile.newHeader(chunk)
        raf.setLength(0)
        raf.write(h)
        id
    }
    private val pending = HashMap<Long, Pair<ByteArray, BitSet>>() // plaintext, bytes that arrived
    private val sealed = BitSet()

    /**
     * The last chunk holds the remainder, which in that example is 150000 - 2 * 65536 = 18928
     * bytes.
     */
    private fun sizeOf(index: Long) =
        if (index == count - 1) (total - index * chunk).toInt() else chunk

    @Synchronized
    fun write(at: Long, b: ByteArray, off: Int, len: Int) {
        require(at >= 0 && at + len <= total) { "write outside the file" }
        var done = 0
        while (done < len) {
            val pos = at + done
            val index = pos / chunk
            val inChunk = (pos % chunk).toInt()
            val n = minOf(len - done, sizeOf(index) - inChunk)
            // Bytes for a chunk that is already sealed are dropped. Repeated bytes in a pending
            // chunk overwrite the earlier ones and count only once in the BitSet.
            if (!sealed.get(index.toInt())) {
                val (buf, have) = pending.getOrPut(index) { ByteArray(sizeOf(index)) to BitSet(sizeOf(index)) }
                System.arraycopy(b, off + done, buf, inChunk, n)
                have.set(inChunk, inChunk + n)
                if (have.cardinality() == buf.size) {
                    // A sealed chunk is the plaintext chunk plus 41 bytes, after a 24-byte header.
                    val whole = (chunk + 41).toLong()
                    raf.seek(24 + index * whole)
                    raf.write(SealedFile.sealChunk(id, index, isLast = index == count - 1, buf, 0, buf.size))
                    buf.fill(0) // the plaintext has done its job
                    pending.remove(index)
                    sealed.set(index.toInt())
                }
            }
            done += n
        }
    }

    override fun close() {
        try {
            // A download that writes nothing is an empty file, and an empty
            // file is one chunk.
            if (total == 0L && !sealed.get(0)) {
                // No write has seeked at this point, so the file pointer is still just past the
                // 24-byte header, at chunk 0's slot.
                raf.write(SealedFile.sealChunk(id, 0, isLast = true, ByteArray(0), 0, 0))
                sealed.set(0)
            }
            // The pending plaintext is zeroed and raf is closed even when this check throws.
            if (sealed.cardinality().toLong() != count) throw IOException("A download came in with parts missing")
        } finally {
            pending.values.forEach { it.first.fill(0) }
            pending.clear()
            raf.close()
        }
    }
}
