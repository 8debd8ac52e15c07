/*
 * Posts the draft text as a comment and, when a comment comes back, puts it at the top of the
 * list.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.MutableState
import com.drameto.data.comments.SongComments

suspend fun postComment(
    params: String,
    draft: MutableState<String>,
    comments: MutableState<List<SongComments.Comment>?>,
    posting: MutableState<Boolean>,
)
{
    SongComments.post(params, draft.value)
        .onSuccess { posted ->
            posted?.let { comments.value = listOf(it) + (comments.value ?: emptyList()) }
            draft.value = ""   // clear only once it actually went through - a rejection keeps the text
        }.onFailure { Toasts.show(it.message ?: "Couldn't post the comment") }
    // Reset after either outcome, so another post can be started.
    posting.value = false
}
