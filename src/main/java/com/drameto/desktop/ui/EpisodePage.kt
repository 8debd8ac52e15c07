/*
 * Shows one podcast episode as a Compose page driven by app-wide state flows: the progress map and
 * saved list locate the episode, and collecting downloads only triggers recomposition. Episode
 * info, and later the transcript, load in coroutines keyed on the video id, while tab and
 * description state reset when the id changes. Derived values such as the current chapter and
 * duration go with those states into episodeListContent, which fills the LazyColumn.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.drameto.data.download.Downloads
import com.drameto.data.lyrics.LyricLine
import com.drameto.data.podcasts.EpisodeInfo
import com.drameto.data.podcasts.Podcasts

/**
 * The page for one podcast episode. Shows a placeholder when the episode is not
 * known, else a list built from its info, transcript, chapters and progress.
 */
@Composable
fun EpisodePage(videoId: String) {
    val nav = LocalNav.current
    val progress by Podcasts.progress.collectAsState()
    val saved by Podcasts.saved.collectAsState()
    // Subscribed so the page recomposes when downloads change.
    Downloads.entries.collectAsState()
    // The episode, from progress or else from the saved list.
    val episode = progress[videoId]?.episode
        ?: saved.firstOrNull { it.episode.videoId == videoId }?.episode
    // The list state kept for this page.
    val list = rememberPageList(Page.Episode(videoId))
    if (episode == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("This episode isn't available here.", color = K.ink2)
        }
        return
    }
    val song = remember(episode) { episode.toSong() }
    // Failures while loading leave the info empty.
    val info = produceState<EpisodeInfo.Info?>(null, videoId) {
        // Reruns for each new video id; until it finishes, info stays null and the page has no
        // chapters.
        value = null
        value = runCatching { EpisodeInfo.load(episode) }.getOrNull()
    }
    // The selected tab, reset per episode; it opens on the description.
    val tab = remember(videoId) { mutableStateOf(EpisodeTab.DESCRIPTION) }
    val descriptionOpen = remember(videoId) { mutableStateOf(false) }
    // The full transcript loads the first time the transcript tab opens.
    val transcript = key(videoId) {
        produceState<List<LyricLine>?>(null, videoId, tab.value) {
            // Reruns on every tab change, but the null check skips loading again once a transcript is
            // held; a null result retries on the next opening.
            if (tab.value == EpisodeTab.TRANSCRIPT && value == null) value = EpisodeInfo.transcript(videoId)
        }
    }
    val chapters = info.value?.chapters.orEmpty()
    val isSaved = saved.any { it.episode.videoId == videoId }
    val finished = progress[videoId]?.finished == true
    // Whether the episode is a live stream.
    val live = rememberLive(episode)
    val savedChapters = Podcasts.chapters.collectAsState()
    // The chapter under the playhead, or -1 when the episode isn't playing.
    val playingMs = rememberPlayingMs(song)
    // With chapters starting at 0, 60000 and 120000 ms and the playhead at 90000, this gives 1; a
    // playhead before the first start, or no chapters, also gives -1.
    val chapterNow = if (playingMs != null) chapters.indexOfLast { it.startMs <= playingMs } else -1
    // Zero when the episode has no progress entry.
    val durationMs = progress[videoId]?.durationMs ?: 0L
    LazyColumn(Modifier.fillMaxSize(), state = list) {
        // The LazyColumn's own scope goes in last, so the helper adds its items to this list.
        episodeListContent(
            episode, chapters, videoId, live, finished, nav, song, isSaved, tab, info,
            descriptionOpen, transcript, durationMs, chapterNow, savedChapters, this,
        )
    }
}
