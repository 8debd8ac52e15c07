/*
 * Holds a track's end and outro-start times plus optional analysis; with end 200000 and outro
 * 184000 the outro lasts 16000 ms.
 */
package com.drameto.playback.mix

/**
 * Where a track ends ([endMs]) and where its outro starts ([outroMs]), with the analysis
 * found for it.
 */
data class Ending(
    val endMs: Long,
    val outroMs: Long,
    val beat: Beat?,
    val wave: Wave? = null,
    val key: Key? = null,
    val levelDb: Float? = null,
    val vocalsEndMs: Long? = null,
) {
    val outroLengthMs: Long get() = endMs - outroMs
}
