/*
 * Each piece of episode-screen state gets a plain function that reads or writes its Compose State
 * value, so callers pass the holder in and never touch .value themselves. When a composable calls
 * one of the readers, it is subscribed to later changes of that value, and each setter's write
 * schedules that recomposition. The comments section is added as a single lazy-list item, and
 * playback starts from a one-song queue at a chosen offset.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.drameto.data.comments.SongComments
import com.drameto.data.download.DownloadEntry
import com.drameto.data.lyrics.LyricLine
import com.drameto.data.model.Song
import com.drameto.data.podcasts.EpisodeInfo
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.Player
import kotlin.collections.listOf

// State accessors and setters for the episode screen and its comments section,
// plus the comments list item and a playback helper.

fun LazyListScope.commentsSection(videoId: String) {
    // Keys within one lazy list must be unique, so this section can be added only once per list; a
    // second call would repeat the "comments" key.
    item(key = "comments") { commentsSectionItem(videoId, this) }
}

private fun progressMap(progress: State<Map<String, Podcasts.Progress>>) = progress.value
private fun savedEpisodes(saved: State<List<Podcasts.SavedEpisode>>) = saved.value
private fun downloads(downloads: State<Map<String, DownloadEntry>>) = downloads.value
private fun info(info: State<EpisodeInfo.Info?>) = info.value
private fun tab(tab: MutableState<EpisodeTab>) = tab.value
private fun setTab(tab: MutableState<EpisodeTab>, value: EpisodeTab) { tab.value = value }
private fun descriptionOpen(descriptionOpen: MutableState<Boolean>) = descriptionOpen.value
private fun setDescriptionOpen(descriptionOpen: MutableState<Boolean>, value: Boolean) { descriptionOpen.value = value }
private fun transcript(transcript: State<List<LyricLine>>) = transcript.value
/**
 * The queue holds only this song, so index 0 always selects it, and ms is passed on unchanged as
 * the start offset.
 */
fun playFrom(song: Song, ms: Long) = Player.playAllFrom(listOf(song), 0, ms)
private fun savedChapters(savedChapters: State<List<Podcasts.SavedChapter>>) = savedChapters.value
private fun comments(comments: MutableState<List<SongComments.Comment>>) = comments.value
private fun setComments(comments: MutableState<List<SongComments.Comment>>, list: List<SongComments.Comment>) { comments.value = list }
/**
 * The value may be null, and setNext stores null as given, so readers must handle the absent case.
 */
private fun next(next: MutableState<String?>) = next.value
private fun setNext(next: MutableState<String?>, s: String?) { next.value = s }
private fun createParams(createParams: MutableState<String?>) = createParams.value
/**
 * Like next, this holder accepts null unchanged.
 */
private fun setCreateParams(createParams: MutableState<String?>, s: String?) { createParams.value = s }
private fun off(off: MutableState<Boolean>) = off.value
private fun setOff(off: MutableState<Boolean>, z: Boolean) { off.value = z }
private fun loadingMore(loadingMore: MutableState<Boolean>) = loadingMore.value
private fun setLoadingMore(loadingMore: MutableState<Boolean>, z: Boolean) { loadingMore.value = z }
private fun draft(draft: MutableState<String>) = draft.value
private fun setDraft(draft: MutableState<String>, s: String) { draft.value = s }
private fun posting(posting: MutableState<Boolean>) = posting.value
/**
 * The setter only stores the flag; nothing here checks or changes any other state.
 */
private fun setPosting(posting: MutableState<Boolean>, z: Boolean) { posting.value = z }
