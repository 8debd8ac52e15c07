/*
 * Reduces analysis power readings to a fixed number of 0..1 peak buckets across the analysed
 * window, for drawing the transition.
 */
package com.drameto.playback.mix

/**
 * Normalized-power envelope of a window — the transition VISUAL (same data the
 * analysis reads, decimated). [points] buckets across [startMs, endMs], each a
 * peak of dBFS power mapped to 0..1.
 */
class Wave(val startMs: Long, val endMs: Long, val values: FloatArray) {
    companion object {
        fun of(f: Features, points: Int = 240): Wave {
            val out = FloatArray(points)
            val per = f.size.toDouble() / points
            for (i in 0 until points) {
                // Each bucket reads at least one index, so 1000 readings over 240 points give
                // bucket 0 the indices 0..3.
                val a = (i * per).toInt(); val b = ((i + 1) * per).toInt().coerceAtMost(f.size).coerceAtLeast(a + 1)
                var top = -120f
                for (k in a until b) top = maxOf(top, f.powerDb[k])
                // Maps -60 dBFS to 0 and 0 dBFS to 1, so -30 dBFS gives 0.5.
                out[i] = ((top + 60f) / 60f).coerceIn(0f, 1f)
            }
            return Wave(f.startMs, f.endMs, out)
        }
    }
}
