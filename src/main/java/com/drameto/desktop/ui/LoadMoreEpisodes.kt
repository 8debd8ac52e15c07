/*
 * Loads the next page of a show's episodes into Compose state.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.MutableState
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.PodcastShow
import com.drameto.data.podcasts.Podcasts
import java.util.concurrent.CancellationException

// Fetches the episodes after token `t`, appends them and keeps the next token;
// paging is switched off however it ends.
suspend fun loadMoreEpisodes(
    show: PodcastShow,
    t: String,
    more: MutableState<List<PodcastEpisode>>,
    token: MutableState<String?>,
    paging: MutableState<Boolean>,
) {
    try {
        val (page, next) = Podcasts.moreEpisodes(show, t)
        // A new list is assigned, so readers of more see the change.
        more.value = more.value + page
        token.value = next
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toasts.show("Couldn't load more episodes")
    } finally {
        paging.value = false
    }
}
