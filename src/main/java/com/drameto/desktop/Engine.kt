/*
 * A playback contract covering transport control, millisecond timing, volume and teardown.
 */
package com.drameto.desktop

// Playback engine abstraction.
interface Engine {
    fun play()
    fun pause()
    fun seek(ms: Long)
    fun positionMs(): Long
    fun durationMs(): Long
    fun setVolume(v: Double)
    fun dispose()
}
