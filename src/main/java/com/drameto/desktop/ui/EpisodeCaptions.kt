/*
 * The episode video's captions: the tracks the video offers (episodeChoices), the one chosen for
 * this episode (EpisodeVideo.subtitles holds the episode's id and the track's language), and that
 * track's line at the playing position, drawn over the bottom of the video.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.lyrics.LyricLine
import com.drameto.data.lyrics.YouTubeCaptions
import com.drameto.data.lyrics.activeIndex
import com.drameto.data.model.Song
import com.drameto.desktop.lyricDisplayText
import com.drameto.desktop.rememberProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [song]'s caption tracks, loaded once per episode; empty while loading or when it has none. */
@Composable
internal fun rememberCaptionChoices(song: Song): List<YouTubeCaptions.Choice> =
    produceState(emptyList<YouTubeCaptions.Choice>(), song.videoId) {
        value = runCatching { withContext(Dispatchers.IO) { episodeChoices(song) } }.getOrDefault(emptyList())
    }.value

/** The caption language chosen for [song], or null while its captions are off. */
@Composable
internal fun captionLanguage(song: Song): String? {
    val chosen by EpisodeVideo.subtitles.collectAsState()
    return chosen?.takeIf { it.first == song.videoId }?.second
}

/** The chosen track's line at the playing position, at the bottom of the video. */
@Composable
internal fun BoxScope.EpisodeCaption(song: Song) {
    val language = captionLanguage(song) ?: return
    val choice = rememberCaptionChoices(song).firstOrNull { it.language == language } ?: return
    val lines by produceState(emptyList<LyricLine>(), choice) {
        value = runCatching { withContext(Dispatchers.IO) { episodeCaptionLines(choice) } }.getOrDefault(emptyList())
    }
    val at = rememberProgress(song).positionMs
    val line = lines.getOrNull(lines.activeIndex(at))?.takeIf { at < it.endMs } ?: return
    Text(
        lyricDisplayText(line), color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center,
        modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 16.dp, vertical = 12.dp)
            .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(4.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}
