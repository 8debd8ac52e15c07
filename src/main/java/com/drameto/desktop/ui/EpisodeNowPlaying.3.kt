/*
 * Renders a comments preview card: CommentsCard loads the video's comment thread in the background
 * through SongComments.open and then SongComments.page, keeps at most two comments and hands them
 * to commentsCardContent. That function draws a header with a "See all" link, then one row per
 * comment, each built with CommentAvatar. The card stays hidden until loading finishes and
 * whenever the result is empty.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.data.comments.SongComments
import com.drameto.desktop.Cover

/** Card with the first two comments of the video's thread; shows nothing while
 *  loading or when there are no comments. */
@Composable
internal fun CommentsCard(videoId: String, showAll: () -> Unit) {
    // null while loading; failures end up as an empty list
    val comments by produceState<List<SongComments.Comment>?>(null, videoId) {
        // runCatching covers both calls, so a thrown error turns into null, then orEmpty gives an
        // empty list and the card stays hidden; with three comments, take(2) keeps the first two.
        value = runCatching {
            // If open returns null or page returns null, the whole expression becomes null and
            // ends up as an empty list.
            SongComments.open(videoId)?.first?.let { SongComments.page(it)?.comments }
        }.getOrNull().orEmpty().take(2)
    }
    // Returning while the value is null means nothing is drawn during loading, not even an empty
    // card.
    val shown = comments ?: return
    if (shown.isEmpty()) return
    Card {
        commentsCardContent(shown, showAll)
    }
}

@Composable
private fun ColumnScope.commentsCardContent(
    shown: List<SongComments.Comment>,
    showAll: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Comments", color = K.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f))
        Text("See all  →", color = K.ink3, fontSize = 12.sp,
            modifier = Modifier.clickableNoRipple { showAll() })
    }
    Spacer(Modifier.height(10.dp))
    shown.forEachIndexed { i, c ->
        Row(Modifier.fillMaxWidth().padding(bottom = if (i == shown.lastIndex) 0.dp else 12.dp),
            verticalAlignment = Alignment.Top) {
            CommentAvatar(c)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(c.author, color = K.ink3, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(c.text, color = K.ink2, fontSize = 13.sp,
                    maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Avatar circle with the author's first letter, overlaid with the
 *  profile photo (if provided) within the same circle. */
@Composable
fun CommentAvatar(c: SongComments.Comment, size: Dp = 32.dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(K.raised2),
        contentAlignment = Alignment.Center,
    ) {
        // For an author of "  @bob", trimming and dropping the leading '@' leaves "B"; an empty
        // author gives an empty letter.
        Text(
            c.author.trim().trimStart('@').take(1).uppercase(),
            color = K.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        // The photo is drawn after the letter inside the same clipped Box, so once it shows it
        // covers the letter.
        if (c.avatarUrl != null) {
            Cover(c.avatarUrl, size, CircleShape)
        }
    }
}
