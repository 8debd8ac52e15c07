/*
 * What the seek rail shows over a hovered point: the lyric line sung there (Settings → Player →
 * "Lyric preview while seeking") or, for an episode whose video is on, the video's frame there.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.lyrics.lyricsOffset
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.LyricsState
import com.drameto.desktop.rememberLyrics
import com.drameto.desktop.seekPreviewLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The rail's preview for [song]: the video frame while its video is on, else the lyric line when the setting is on. */
@Composable
internal fun seekPreview(song: Song?, durationMs: Long): (@Composable (Float) -> Unit)? {
    song ?: return null
    val videoOn by EpisodeVideo.on.collectAsState()
    val lyrics by DesktopPrefs.seekLyrics.collectAsState()
    return when {
        videoOn == song.videoId -> seekFramePreview(song.videoId, durationMs)
        lyrics -> seekLyricPreview(song, durationMs)
        else -> null
    }
}

/** Frames of [videoId]'s video for the rail, from one FrameLooker kept while the rail shows it. */
@Composable
private fun seekFramePreview(videoId: String, durationMs: Long): @Composable (Float) -> Unit {
    val thumbs = remember(videoId) { FrameLooker(videoId) }
    DisposableEffect(thumbs) { ThumbsLookerDisposable(thumbs) }
    return { at -> SeekFrame(at, durationMs) { videoSeekFrame(thumbs, it, durationMs) } }
}

/** The lyric line at the hovered point of [song]'s rail ([durationMs] long); nothing where none is sung. */
@Composable
internal fun seekLyricPreview(song: Song, durationMs: Long): @Composable (Float) -> Unit {
    val state = rememberLyrics(song)
    val settings by AppSettings.lyrics.collectAsState()
    val offset = lyricsOffset(settings.offsets[song.videoId], (state as? LyricsState.Found)?.lyrics)
    return { at ->
        seekPreviewLine(state, (at * durationMs).toLong(), offset)?.let {
            Text(
                it, color = K.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2,
                modifier = Modifier.widthIn(max = 320.dp).menuSurface().padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
    }
}

/**
 * The video frame at the hovered point [at] of a [durationMs] long rail, fetched by [grab] on the
 * IO threads once per second of the video; nothing until it arrives.
 */
@Composable
internal fun SeekFrame(at: Float, durationMs: Long, grab: suspend (Float) -> ImageBitmap?) {
    val second = (at * durationMs / 1000).toLong()
    val frame by produceState<ImageBitmap?>(null, second) { value = withContext(Dispatchers.IO) { grab(at) } }
    frame?.let {
        Image(
            it, null, Modifier.width(176.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp))
                .background(K.panel),
            contentScale = ContentScale.Crop,
        )
    }
}
