/*
 * Fills the comment section's states for one video in two steps: open the thread, then fetch its
 * first page.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.MutableState
import com.drameto.data.comments.SongComments

/** Opens the comment thread of the video, loads its first page and fills the state; switches comments off when that fails. */
suspend fun loadCommentsSection(
    videoId: String,
    off: MutableState<Boolean>,
    comments: MutableState<List<SongComments.Comment>?>,
    next: MutableState<String?>,
    createParams: MutableState<String?>,
)
{
    // A thrown error and a missing first token both count as failure, and next and createParams
    // are left unchanged.
    val first = runCatching { SongComments.open(videoId) }.getOrNull()?.first
    if (first == null)
    {
        off.value = true
        comments.value = emptyList()
        return
    }
    val page = SongComments.page(first)
    if (page == null)
    {
        comments.value = emptyList()
        off.value = true
    } else
    {
        comments.value = page.comments
        next.value = page.next
        createParams.value = page.createParams
    }
}
