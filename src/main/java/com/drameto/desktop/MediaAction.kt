package com.drameto.desktop

/** Playback command. */
enum class MediaAction { TOGGLE, PAUSE, NEXT, PREVIOUS }
