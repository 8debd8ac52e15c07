/*
 * Renders an episode's comments section by loading the first page for the video, then letting the
 * user post a comment and page through more. All state is keyed on the video id, so switching
 * episodes discards the old list, tokens and draft and starts loading again. Results from
 * SongComments are written into Compose state, and each part of the section shows or hides
 * according to which of those values are null.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.comments.SongComments
import kotlinx.coroutines.launch

// Comments section of the episode page: its heading, the comment composer, the list of comments and
// the load-more control.
@Composable
fun commentsSectionItem(videoId: String, item: LazyItemScope) {

    // Coroutines from this scope are cancelled when the section leaves the composition, which also
    // cancels any post or page load still running.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Null means the first page has not arrived yet, which is how the section tells "loading"
    // apart from an empty list.
    val comments = androidx.compose.runtime.remember(videoId)
        { mutableStateOf<List<SongComments.Comment>?>(null) }

    // Paging token for the next page; while it is null the load-more button is not shown.
    val next = androidx.compose.runtime.remember(videoId) { mutableStateOf<String?>(null) }

    // Parameters for posting, taken from the first page; while null the comment composer is not
    // shown.
    val createParams = androidx.compose.runtime.remember(videoId) { mutableStateOf<String?>(null) }

    val off = androidx.compose.runtime.remember(videoId) { mutableStateOf(false) }

    val loadingMoreState = androidx.compose.runtime.remember(videoId) { mutableStateOf(false) }
    var loadingMore by loadingMoreState

    val draftState = androidx.compose.runtime.remember(videoId) { mutableStateOf("") }
    var draft by draftState

    val postingState = androidx.compose.runtime.remember(videoId) { mutableStateOf(false) }
    var posting by postingState



    // Keyed on the video id, so a new id cancels any earlier fetch and starts a fresh one,
    // matching the reset of the remembered state above.
    LaunchedEffect(videoId) {

        loadCommentsSection(videoId, off, comments, next, createParams)

    }

    Column(
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {

        Text("Comments", color = K.ink, fontSize = 22.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold)



        // Compose a comment.

        createParams.value?.let { params ->

            Row(

                modifier = Modifier.fillMaxWidth(0.7f),

                horizontalArrangement = Arrangement.spacedBy(10.dp),

                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {

                Box(
                    modifier = Modifier.height(44.dp).weight(1f).clip(RoundedCornerShape(6.dp))
                        .background(K.raised).padding(horizontal = 12.dp),
                    contentAlignment = androidx.compose.ui.Alignment.CenterStart
                ) {

                    // The placeholder is drawn underneath the text field inside the same box and
                    // disappears as soon as the draft has a character.
                    if (draft.isEmpty()) Text("Leave a comment", color = K.ink3, fontSize = 14.sp)

                    BasicTextField(
                        value = draft, onValueChange = { draft = it }, singleLine = true,
                        textStyle = TextStyle(color = K.ink, fontSize = 14.sp),
                        cursorBrush = SolidColor(K.ink), modifier = Modifier.fillMaxWidth()
                    )

                }

                PillButton(if (posting) "Posting…" else "Post") {

                    if (posting || draft.isBlank()) return@PillButton

                    posting = true

                    scope.launch {

                        // A comment that went through goes to the top of the list and clears the draft; a
                        // rejection keeps the draft so the user can try again.
                        postComment(params, draftState, comments, postingState)

                    }

                }

            }

        }



        when {

            // The branches are checked in order, so loading wins over everything else, and the
            // turned-off message is only shown when the list is empty.
            comments.value == null -> Text("Loading comments…", color = K.ink3, fontSize = 14.sp)

            off.value && (comments.value.orEmpty().isEmpty()) ->

                Text("Comments are turned off or couldn't be read for this episode.", color = K.ink3, fontSize = 14.sp)

            // This branch is reached only for an empty list with comments not marked off.
            comments.value.orEmpty().isEmpty() -> Text("No comments yet.", color = K.ink3, fontSize = 14.sp)

        }



        comments.value.orEmpty().forEach { c ->

            Row(modifier = Modifier.fillMaxWidth(0.7f), horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = androidx.compose.ui.Alignment.Top) {

                CommentAvatar(c)

                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {

                    // Missing parts are dropped before joining, so an author with no date shows
                    // just the author, with no stray separator.
                    Text(listOfNotNull(c.author, c.published).joinToString(" · "), color = K.ink3,

                        fontSize = 12.sp, fontWeight = if (c.byCreator) FontWeight.Bold else FontWeight.Normal)

                    Text(c.text, color = K.ink, fontSize = 14.sp, lineHeight = 20.sp)

                    // With 5 likes and no reply count this gives "5 likes"; with neither it is
                    // blank and the line is skipped.
                    val meta = listOfNotNull(c.likes?.let { "$it likes" }, c.replies?.let { "$it replies" }).joinToString(" · ")

                    if (meta.isNotBlank()) Text(meta, color = K.ink3, fontSize = 12.sp)

                }

            }

        }



        next.value?.let { token ->

            Row(verticalAlignment = androidx.compose.ui.Alignment.Top) {

                // The loading flag is set before the coroutine starts, so the button label changes
                // on the same click.
                PillButton(if (loadingMore) "Loading…" else "Show more comments") {

                    if (loadingMore) return@PillButton

                    loadingMore = true

                    scope.launch {

                        // New comments are appended after the ones already shown, and a null next
                        // token from this page removes the button.
                        loadMoreComments(token, comments, next, loadingMoreState)

                    }

                }

            }

        }

    }

}
