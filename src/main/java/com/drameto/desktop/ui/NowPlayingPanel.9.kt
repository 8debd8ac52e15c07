/*
 * Renders the body of a card listing the songs queued next on a remote device. Tapping the header
 * link switches the desktop side panel to the queue. Tapping a song row sends a jump command
 * through KlangConnect for that device.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.connect.ConnectDevice
import com.drameto.data.connect.KlangConnect
import com.drameto.data.connect.UpNext
import com.drameto.data.library.SongRef
import com.drameto.desktop.Cover
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.SidePanel

// Card content: a header with a shortcut to the queue panel, then one row per upcoming
// song that makes the remote device jump to it.
@Composable
internal fun ColumnScope.remoteNextCardContent(
    next: List<SongRef>,
    device: ConnectDevice,
    q: UpNext
) {
    // The bold title takes weight 1f so it fills the spare width and pushes the queue link to the
    // row's right end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "Next in queue",
            color = K.ink,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = "Open queue",
            color = K.ink2,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable { DesktopPrefs.setPanel(SidePanel.QUEUE) }
        )
    }
    // Rows follow the order of next; an empty list leaves only the header.
    next.forEachIndexed { i, s ->
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).clickable {
                // The row's position in next is offset by q.first to give the absolute queue
                // index, so with q.first = 5 the third row (i = 2) asks for index 7; the song's
                // videoId is sent along with it.
                KlangConnect.control(device.id, "jump", index = q.first + i, songId = s.videoId)
            },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Cover(remoteArt(s.thumbnailUrl), 40.dp, RoundedCornerShape(4.dp))
            // Weight 1f gives the text column the width left after the 40 dp cover and spacing, so
            // long titles and artists are cut to one line with an ellipsis instead of widening the
            // row.
            Column(Modifier.weight(1f)) {
                Text(
                    s.title,
                    color = K.ink,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    s.artist,
                    color = K.ink3,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
