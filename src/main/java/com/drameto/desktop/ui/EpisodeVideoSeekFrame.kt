package com.drameto.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap

// The frame at [fraction] of the way through [duration] milliseconds.
internal suspend fun videoSeekFrame(
    thumbs: FrameLooker,
    fraction: Float,
    duration: Long,
) = thumbs.frameAt((fraction * duration).toLong())
