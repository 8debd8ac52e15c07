package com.drameto.desktop.ui

import com.drameto.data.model.Song

/** Starts a radio seeded by [s]. */
suspend fun radioStartFirst(s: Song) { SongActions.startRadio(s) }
