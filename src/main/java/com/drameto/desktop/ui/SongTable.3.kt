/*
 * Draws the header row of a song table. When the shared selection holds two or more ids, it shows
 * a bulk-action bar for the songs whose ids are picked. Otherwise it shows the column titles. Each
 * bulk button passes the chosen list to SongActions and then clears the selection. The flags
 * third, dated and plays decide which optional columns appear. Sortable titles all receive the
 * same TableSort together with their own By key.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.download.Downloads
import com.drameto.data.model.Song

/**
 * The table's header row: a bar of bulk actions when two or more songs are
 * selected, otherwise the column titles.
 */
@Composable
fun TableHeader(
    songs: List<Song>,
    selection: Selection,
    third: ThirdColumn,
    sort: TableSort? = null,
    dated: Boolean = false,
    plays: Boolean = false,
) {
    // Collecting the ids flow recomposes the header whenever the selection changes, which switches
    // it between the bar and the titles.
    val picked by selection.ids.collectAsState()
    // One picked song keeps the titles. For example, size 1 shows column titles and size 2 shows
    // the bar.
    if (picked.size >= 2) {
        // Distinct by id, so a song listed twice counts and acts once.
        val chosen = songs.filter { it.videoId in picked }.distinctBy { it.videoId }
        // The bar replaces the labels rather than sitting under them.
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(K.raised2)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The count comes from chosen, not picked, so picked ids with no song in this list are
            // not counted. Three picked ids with one absent from songs read "2 songs selected".
            Text(
                "${chosen.size} songs selected",
                color = K.ink,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Clearing after the action empties picked, so the next recomposition falls back to
            // the titles.
            BarButton("Play next") { SongActions.playNext(chosen); selection.clear() }
            BarButton("Add to queue") { SongActions.addToQueue(chosen); selection.clear() }
            // Unlike its neighbours, this button gets no clear call here, so the selection stays
            // after adding to a playlist.
            SongMenuButtonLabelled("Add to playlist", chosen)
            BarButton("Like") { SongActions.setLiked(chosen, true); selection.clear() }
            // Download state is collected only to serve as a key for remember below, so the label
            // is recomputed when downloads change as well as when chosen changes.
            val downloads by Downloads.entries.collectAsState()
            // No download button when downloadLabel has no label for the chosen songs.
            val bulk = remember(chosen, downloads) { downloadLabel(chosen) }
            if (bulk != null) {
                BarButton(bulk) { SongActions.toggleDownload(chosen); selection.clear() }
            }
            Glyph(Icons.Rounded.Close, "Clear selection") { selection.clear() }
        }
        // Returning here skips the title row entirely while the bar is shown.
        return
    }
    Row(
        Modifier
            .fillMaxWidth()
            .height(36.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The number column is plain text, so it cannot be clicked to sort.
        Text("#", color = K.ink2, fontSize = 13.sp, modifier = Modifier.width(36.dp))
        Spacer(Modifier.width(12.dp))
        HeaderCell("Title", sort, TableSort.By.TITLE, Modifier.weight(1.5f))
        // Plays takes a fixed-width column only when shown.
        if (plays) {
            Text(
                "Plays",
                color = K.ink2,
                fontSize = 13.sp,
                maxLines = 1,
                modifier = Modifier.width(96.dp).padding(start = 12.dp),
            )
        }
        // ALBUM and ARTIST both sort under the same THIRD key; only the label differs.
        if (third != ThirdColumn.NONE) {
            HeaderCell(
                if (third == ThirdColumn.ALBUM) "Album" else "Artist",
                sort,
                TableSort.By.THIRD,
                Modifier.weight(1f).padding(start = 12.dp),
            )
        }
        // DATE ADDED sits between the third column and the length, and only when shown.
        if (dated) {
            HeaderCell(
                "Date added",
                sort,
                TableSort.By.ADDED,
                Modifier.width(120.dp).padding(start = 12.dp),
            )
        }
        // Unlabelled gap before the length column.
        Spacer(Modifier.width(36.dp + 12.dp))
        // LENGTH is a bare clock icon, sortable like the others, so it shares TableSort.
        val lengthClick =
            if (sort != null) Modifier.clickable { sort.click(TableSort.By.LENGTH) } else Modifier
        // A null sort leaves the modifier plain, so the icon is not clickable and stays in the
        // ink2 tint.
        Row(
            Modifier.width(52.dp).then(lengthClick),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                Icons.Rounded.Schedule,
                "Length",
                Modifier.size(16.dp),
                tint = if (sort?.by == TableSort.By.LENGTH) K.coral else K.ink2,
            )
            // The same LENGTH key is passed as for the tint, so the arrow and the coral colour
            // follow one sort state.
            SortArrow(sort, TableSort.By.LENGTH)
        }
        // Unlabelled gap after the length column.
        Spacer(Modifier.width(36.dp + 12.dp))
    }
}
