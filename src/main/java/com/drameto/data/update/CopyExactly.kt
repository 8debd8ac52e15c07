/*
 * Streams a download to an output while holding it to an exact byte count, failing early on excess
 * and at the end on a shortfall.
 */
package com.drameto.data.update

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Copies [input] into [out] until it ends, counting the bytes, and refuses to accept MORE than
 * [expected] along the way — on the very read that would exceed it. Fewer bytes than [expected] is
 * refused too: a short file is a damaged download. [onChunk] gets the running total after each write.
 */
fun copyExactly(input: InputStream, out: OutputStream, expected: Long, onChunk: (Long) -> Unit): Long {
    val buf = ByteArray(64 * 1024)
    var copied = 0L
    while (true) {
        val n = input.read(buf)
        if (n < 0) break
        // The check comes before writing, so no byte past expected reaches out; e.g. expected 100,
        // copied 90 and n 20 throws.
        if (copied + n > expected) throw IOException("The download is larger than the update promised")
        out.write(buf, 0, n)
        copied += n
        onChunk(copied)
    }
    // Only the end of the stream gets here, so only a shortfall is left to catch.
    if (copied != expected) {
        throw IOException("The download stopped before the end; try again")
    }
    return copied
}
