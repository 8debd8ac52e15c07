/*
 * Appends the next page of comments to the list and moves the page token on, or shows a toast when
 * that page can't be loaded.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.MutableState
import com.drameto.data.comments.SongComments

suspend fun loadMoreComments(
    token: String,
    comments: MutableState<List<SongComments.Comment>?>,
    next: MutableState<String?>,
    loadingMore: MutableState<Boolean>,
)
{
    val page = SongComments.page(token)
    if (page != null)
    {
        comments.value = (comments.value ?: emptyList()) + page.comments
        next.value = page.next
    } else Toasts.show("Couldn't load more comments")
    loadingMore.value = false
}
