/*
 * Fills a history screen with content: a lazy list of replay rows, and a Wrapped header with year
 * chips. replayPageItems adds keyed items to a LazyListScope and hands each row to its own item
 * builder. The same period state goes to both the header and the empty state. wrappedPageHeader
 * draws a heading and one chip per year, and a chip press switches the page to that year's
 * Wrapped.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.history.ReplaySummary
import com.drameto.data.history.Streaks
import com.drameto.data.model.Song
import com.drameto.desktop.play.PlayContext

// Builds the replay list: header, then either the empty state or the top songs and artists, then the end spacer.
fun replayPageItems(
    summary: ReplaySummary, badges: List<Streaks.Badge>, top: List<Song>,
    context: PlayContext, period: MutableState<ReplayPeriod>, streak: Int, items: LazyListScope,
) {
    items.item(key = "head") {
        ReplayHeader(badges, top, context, period, { replayStats(summary, streak) }, { replayBadges(badges) })
    }
    // When there are no plays, only the empty state goes between the header and the end spacer,
    // and neither section heading appears.
    if (summary.totalPlays == 0) {
        items.item(key = "empty") { ReplayEmptyMessage(period) }
    } else {
        items.item(key = "songs-title") { SectionHeading("Top songs") }
        // Shows at most ten songs, so a shorter list simply gives fewer rows.
        val songs = summary.topSongs.take(10)
        // The prefix stops a song key from clashing with an equal artist key, because lazy list
        // keys must be unique across the whole list.
        items.items(songs.size, key = { "ts-" + songs[it].key }) { i ->
            ReplayPageItemContent(songs, summary, top, context)(this, i)
        }

        items.item(key = "artists-title") { SectionHeading("Top artists") }
        val artists = summary.topArtists.take(5)
        items.items(artists.size, key = { "ta-" + artists[it].key }) { i ->
            RankRow(summary.topArtists.indexOf(artists[i]) + 1, artists[i], true, null)
        }
    }
    items.item(key = "end") { Spacer(Modifier.height(24.dp)) }
}

// Header of the Wrapped page with one chip per available year.
@Composable
fun wrappedPageHeader(year: Int, years: List<Int>, nav: Nav) {
    Column(
        Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Your $year Wrapped", color = K.ink, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
        // With one year or none, the chip row is left out.
        if (years.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (y in years) {
                    val title = y.toString()
                    val selected = y == year
                    // Keying remember on nav and y keeps the same click lambda until either one
                    // changes.
                    val action = remember(nav, y) { { nav.replace(Page.Wrapped(y)) }
                    }
                    Chip(title, selected, action)
                }
            }
        }
    }
}
