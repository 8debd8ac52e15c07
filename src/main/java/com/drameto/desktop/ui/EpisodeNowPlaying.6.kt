/*
 * Shows a video's comments in a card and draws a round avatar for each commenter. CommentsCard
 * resets its list and loaded flag whenever videoId changes, then fills them in a LaunchedEffect.
 * It shows a spinner until loading ends, a plain message if the list is empty, and otherwise a
 * card with one row per comment. Each row uses CommentAvatar, which shows the fetched image or,
 * failing that, a coloured circle with the author's first letter.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.data.comments.SongComments
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable internal fun CommentsCard(videoId: String, showAll: () -> Unit) {
    // Keying remember on videoId gives each video a fresh list and flag, so rows from the previous
    // video are not kept.
    val comments = remember(videoId) { mutableStateListOf<SongComments.Comment>() }
    var loaded by remember(videoId) { mutableStateOf(false) }
    LaunchedEffect(videoId) {
        // Clearing and resetting here as well means a relaunched effect always starts from the
        // spinner state.
        comments.clear()
        loaded = false
        // Comments are fetched only when hasVideoBlocking returns exactly false; any other result
        // leaves the list empty, so the card shows "No comments.". Both blocking calls run on the IO
        // dispatcher, off the UI thread.
        if (withContext(Dispatchers.IO) { ThumbnailCache.hasVideoBlocking(videoId) } == false) {
            comments.addAll(withContext(Dispatchers.IO) { SongComments.topLevel(CommentThread.fromVideoId(videoId), 5) })
        }
        // This is set even when nothing was added, so an empty result moves on to the empty
        // message instead of spinning forever.
        loaded = true
    }
    when {
        !loaded -> Box(Modifier, Alignment.Center) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = K.ink3)
        }
        comments.isEmpty() ->
            Text("No comments.", color = K.ink3, fontSize = 13.sp)
        else -> {
            // All loaded comments are shown; no further trimming happens here.
            val shown: List<SongComments.Comment> = comments
            Card {
                // Header: title on the left, "Show all" link on the right
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Comments", Modifier.weight(1f), color = K.ink, fontWeight = FontWeight.Bold)
                    // Tapping only calls showAll; this composable does not expand the list itself.
                    Text("Show all", Modifier.clickable(onClick = showAll), color = K.ink2, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold)
                }
                shown.forEach { c ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        CommentAvatar(c)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(c.author, color = K.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The date line is left out when published is null.
                            c.published?.let { Text(it, color = K.ink3, fontSize = 12.sp) }
                            Text(c.text, color = K.ink2, fontSize = 13.sp, maxLines = 2,
                                overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

@Composable fun CommentAvatar(c: SongComments.Comment, size: Dp = 32.dp) {
    // The bitmap is looked up on the IO dispatcher, with 64 passed as the second argument; the
    // letter shows until it arrives.
    val bmp = produceState<ImageBitmap?>(null, c.authorThumb) {
        value = withContext(Dispatchers.IO) { ThumbnailCache.getOrFetchAvatarBlocking(c.authorThumb, 64) }
    }.value
    Box(Modifier.size(size).clip(CircleShape).background(if (bmp != null) Color.Transparent else avatarColor(c.author)),
        Alignment.Center) {
        // If there is no bitmap and the author is empty, take(1) yields an empty string and the
        // circle shows no letter.
        if (bmp != null) Image(bmp, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        else Text(c.author.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
}
