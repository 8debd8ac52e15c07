package com.drameto.playback

/** The shuffle cycle. */
enum class ShuffleMode { OFF, ON, SMART }
