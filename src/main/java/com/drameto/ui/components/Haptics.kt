/*
 * Names feedback events in Pattern and takes them through tick, press and pattern, none of which
 * keeps state.
 */
package com.drameto.ui.components

class Haptics {

    enum class Pattern {
        SHUFFLE,
        REPEAT_ALL,
        REPEAT_ONE,
        AUTOPLAY,
        OFF,
        DONE,
        PLAY,
        PAUSE,
        NEXT,
        PREVIOUS,
        LIKE,
    }

    fun tick() {}

    fun press() {}

    fun pattern(p: Pattern) {}
}
