/*
 * Mounts an episode's video: runs episodeVideoPlayback for the song while the box is composed and
 * draws each frame it publishes, with the artwork shown until the first frame arrives, and the
 * chosen caption line over it. A failed
 * video calls onFailed, or, without one, turns the episode back to audio (EpisodeVideo.on).
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.Artwork

/**
 * The video surface of [song]. [crop] fills the box (cropping the frame); false fits the whole
 * frame inside it, letterboxed on black.
 */
@Composable
fun EpisodeVideoBox(song: Song, modifier: Modifier = Modifier, onFailed: (() -> Unit)? = null, crop: Boolean = true) {
    val ui = AppSettings.ui.collectAsState()
    val frame = remember(song.videoId) { mutableStateOf<ImageBitmap?>(null) }
    val failed = rememberUpdatedState(onFailed ?: { if (EpisodeVideo.on.value == song.videoId) EpisodeVideo.on.value = null })
    // Restarts the decoder for another song or another chosen quality.
    LaunchedEffect(song.videoId, ui.value.videoQuality) {
        episodeVideoPlayback(song.videoId, ui, frame, failed)
    }
    Box(modifier.background(Color.Black)) {
        val shown = frame.value
        if (shown != null) {
            Image(shown, song.title, Modifier.fillMaxSize(), contentScale = if (crop) ContentScale.Crop else ContentScale.Fit)
        } else {
            Artwork(song.thumbnailUrl, Modifier.fillMaxSize(), RectangleShape)
        }
        EpisodeCaption(song)
    }
}
