/*
 * Renders an episode's description as a lazy-list item and builds string keys for lyric and
 * chapter items. The description prefers the fetched info text over the episode's own. It shows a
 * loading or empty message when there is no text, and collapses long text to six lines behind a
 * toggle whose state the caller owns.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.lyrics.LyricLine
import com.drameto.data.podcasts.EpisodeInfo
import com.drameto.data.podcasts.PodcastEpisode

@Composable
fun LazyItemScope.DescriptionItem(
    episode: PodcastEpisode,
    info: State<EpisodeInfo.Info?>,
    descriptionOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    // A non-null info description wins even when blank, so the episode's own text is used only
    // while info or its description is null.
    val fullDescription = info.value?.description ?: episode.description
    Column(
        Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // While info is still null, this reads "Loading…"; once info arrives without usable text,
        // it switches to the no-description message.
        if (fullDescription.isNullOrBlank()) {
            Text(
                if (info.value == null) "Loading…" else "This episode has no description.",
                fontSize = 14.sp,
                color = K.ink3,
            )
        } else {
            Text(
                fullDescription,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                color = K.ink2,
                maxLines = if (descriptionOpen.value) Int.MAX_VALUE else 6,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth(0.7f),
            )
            // For example, a 300-character text or one with six line breaks counts as long; only
            // then is the toggle shown.
            val isLong = fullDescription.length > 280 || fullDescription.count { it == '\n' } >= 6
            if (isLong) {
                Text(
                    if (descriptionOpen.value) "Show less" else "… Show more",
                    modifier = Modifier.clickable { descriptionOpen.value = !descriptionOpen.value },
                    fontSize = 14.sp,
                    color = K.ink,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Combining the start time with the text hash gives different keys to lines that share a timestamp
 * but differ in text.
 */
fun lyricKey(it: LyricLine) = "t-${it.startMs}-${it.text.hashCode()}"

/**
 * The "c-" prefix keeps chapter keys apart from the "t-" lyric keys.
 */
fun chapterKey(i: Int, it: EpisodeInfo.Chapter) = "c-${it.startMs}"
