package com.drameto.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap

// Grabs the frame for a hover card at [at] milliseconds.
internal suspend fun episodeHoverCardFrame(looker: FrameLooker, at: Long) =
    looker.frameAt(at)
