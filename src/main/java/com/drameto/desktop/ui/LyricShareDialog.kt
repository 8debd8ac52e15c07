/*
 * Shows a dialog for turning one song's lyric lines into a shareable image card, driven by the
 * request held in LyricShare.open. The composable keeps the chosen run as two indices, from and
 * to, and asks LyricShare.pick for the lines between them. It then renders a preview card from
 * those lines, the page wash and a cover image fetched in the background. Save and Copy each
 * render a fresh PNG from those same four inputs, and closing goes through LyricShare.close.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.data.Http
import com.drameto.desktop.lyrics.LyricCard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pick the lyric lines and share them as a card — one line, or four at most. */
@Composable
fun LyricShareHost() {
    // When no share request is open, the composable returns before composing anything, so the
    // dialog exists only while LyricShare.open holds a value.
    val open = LyricShare.open.collectAsState().value ?: return
    // Keying on open resets the run to a single line at open.start whenever a new request arrives,
    // so a selection never carries over from another song.
    var from by remember(open) { mutableStateOf(open.start) }
    var to by remember(open) { mutableStateOf(open.start) }
    val chosen = LyricShare.pick(open.lines, from, to)

    // The page's own wash is the card's ground.
    val wash = pageWash(open.song.thumbnailUrl.orEmpty())
    // The cover starts as null and fills in later, so the first preview is drawn without it and is
    // redrawn once the fetch finishes; a new thumbnail URL restarts the fetch.
    val cover by androidx.compose.runtime.produceState<androidx.compose.ui.graphics.ImageBitmap?>(
        null, open.song.thumbnailUrl) {
        value = withContext(Dispatchers.IO) {
            // Any network or decode failure is turned into null by runCatching, and a song with no
            // thumbnail URL also yields null, so the card is drawn without a cover.
            runCatching {
                val url = open.song.thumbnailUrl ?: return@runCatching null
                // The blocking OkHttp execute runs on Dispatchers.IO, and use closes the response
                // once the body bytes have been decoded.
                Http.client.newCall(okhttp3.Request.Builder().url(url).build())
                    .execute().use {
                        org.jetbrains.skia.Image.makeFromEncoded(it.body.bytes())
                            .toComposeImageBitmap()
                    }
            }.getOrNull()
        }
    }
    // The preview is rendered from the same inputs as the saved card.
    val card = remember(chosen, wash, cover) {
        // The card is redrawn only when the chosen lines, the wash or the cover change.
        LyricCard.render(open.song, chosen, wash, cover)
    }

    KlangDialog(
        onDismiss = { LyricShare.close() },
        confirm = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CompositionLocalProvider(LocalDialogRole provides DialogRole.Ghost) {
                    // Saving leaves the dialog open so more runs can be saved; the file name is
                    // built from the artist and title.
                    TextButton(onClick = {
                        LyricCard.saveAs(LyricCard.png(open.song, chosen, wash, cover),
                            "${open.song.artist} - ${open.song.title}")
                    }) {
                        Text("Save image")
                    }
                }
                // Copying is final: it puts the PNG on the clipboard, closes the dialog and shows
                // a toast.
                TextButton(onClick = {
                    LyricCard.copy(LyricCard.png(open.song, chosen, wash, cover))
                    LyricShare.close()
                    Toasts.show("Lyric card copied")
                }) {
                    Text("Copy image")
                }
            }
        },
        dismiss = {
            TextButton(onClick = { LyricShare.close() }) {
                Text("Cancel")
            }
        },
        title = { Text("Share lyrics") },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                Image(card, contentDescription = "The lyric card",
                    modifier = Modifier.width(288.dp).height(360.dp)
                        .clip(RoundedCornerShape(8.dp)))

                // The picker: the chosen run is highlighted.
                Column(Modifier.width(360.dp).height(360.dp)) {
                    Text("Click a line, then another up to four lines on.",
                        color = K.ink3, fontSize = 12.sp,
                        modifier = Modifier.padding(bottom = 8.dp))
                    LazyColumn {
                        // Blank lines render nothing and can't be clicked, but they still take an
                        // index, so the four-line reach below counts them.
                        itemsIndexed(open.lines) { i, line ->
                            if (line.isBlank()) return@itemsIndexed
                            val lo = minOf(from, to)
                            val hi = maxOf(from, to)
                            // A line is highlighted only if its index falls in the run and its
                            // text is among the chosen lines.
                            val on = i in lo..hi && line in chosen
                            Text(line, fontSize = 14.sp,
                                color = if (on) K.ink else K.ink2,
                                modifier = Modifier.fillMaxWidth()
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(if (on) K.divider else Color.Transparent)
                                    .clickable {
                                        // A click up to three lines after a single chosen line extends the run;
                                        // any other click starts a new one.
                                        if (from == to && i in from..(from + 3)) {
                                            // For example, with from = to = 5, clicking 7 gives
                                            // the run 5..7, the widest reach is 5..8, and clicking
                                            // 3 falls outside it and starts over at 3.
                                            to = i
                                        } else {
                                            // Once a run spans more than one line, any click
                                            // resets it to the clicked line, so a run can only
                                            // grow forward from a single start.
                                            from = i; to = i
                                        }
                                    }
                                    .padding(horizontal = 10.dp, vertical = 6.dp))
                        }
                    }
                }
            }
        },
        containerColor = K.menu,
        titleColor = K.ink,
        textColor = K.ink2,
    )
}
