package com.drameto.desktop

/** Upper bound on a playlist's size, in bytes. */
private const val PLAYLIST_MAX = 2L * 1024 * 1024
