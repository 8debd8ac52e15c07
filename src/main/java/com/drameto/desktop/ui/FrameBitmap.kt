/*
 * Turns one decoded JavaCV video frame into a Compose image, for the episode video surface
 * (episodeVideoPlayback), the same way FrameLooker converts its seek frames.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.bytedeco.javacv.Frame
import org.bytedeco.javacv.Java2DFrameConverter

// One converter for the playback loop; it reuses its image buffer between frames.
private val converter = Java2DFrameConverter()

/** The frame as an ImageBitmap, or null when it carries no image. */
internal fun frameBitmap(frame: Frame): ImageBitmap? = synchronized(converter) {
    converter.convert(frame)?.toComposeImageBitmap()
}
