/*
 * Resolves only the first range of an HTTP Range header into inclusive start and end byte offsets.
 */
package com.drameto.desktop

import kotlin.math.max
import kotlin.math.min

object Ranges {

    /**
     * The first range of an HTTP `Range` header as inclusive byte offsets into a body of [size] bytes.
     * No header means the whole body; null means the range cannot be served.
     */
    fun parse(header: String?, size: Long): Pair<Long, Long>? {
        if (header == null) return 0L to size - 1
        val spec = header.removePrefix("bytes=").substringBefore(',').trim()
        val start = spec.substringBefore('-')
        val end = spec.substringAfter('-', "")
        return if (start.isEmpty()) {
            // "-n": the last n bytes
            val tail = end.toLongOrNull() ?: return null
            if (tail <= 0L) return null
            // With size 1000, "-300" gives 700 to 999. A suffix longer than the body clamps to 0.
            max(0L, size - tail) to size - 1
        } else {
            val from = start.toLongOrNull() ?: return null
            if (from >= size) return null
            // An open end such as "500-", or an unparsable end, runs to size - 1, and an end past
            // the body is clipped.
            val to = min(size - 1, end.toLongOrNull() ?: (size - 1))
            if (to < from) return null
            from to to
        }
    }
}
