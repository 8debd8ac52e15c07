/*
 * Builds the scrollable content of a year-in-review page from a Wrapped.Summary, plus two small
 * song-list helpers. A header item always comes first. An empty summary then gets only a message.
 * Otherwise it adds a row of stat tiles, highlight cards that appear only when their field is
 * non-null, ranked top songs and artists, and a closing cap. The caller supplies the date
 * formatter used for the busiest day.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.history.Wrapped
import com.drameto.data.model.Song
import java.text.SimpleDateFormat

/**
 * Adds items to the receiving lazy list in display order; each item gets a fixed string key, so
 * the optional cards keep stable identities whether or not they are shown.
 */
fun LazyListScope.wrappedPageContent(
    w: Wrapped.Summary,
    year: Int,
    years: List<Int>,
    nav: Nav,
    months: SimpleDateFormat,
) {
    item(key = "head") { wrappedPageHeader(year, years, nav) }
    if (w.isEmpty) {
        item(key = "empty") {
            Text(
                "Nothing played in $year.",
                Modifier.padding(24.dp),
                color = K.ink2,
                fontSize = 14.sp,
            )
        }
        // Leaving early skips every later item, including the end cap, so an empty year shows just
        // the header and this message.
        return
    }

    item(key = "numbers") {
        FlowRow(
            Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            StatTile(w.minutes.toString(), "minutes listened")
            StatTile(w.songs.toString(), "different songs")
            StatTile(w.artists.toString(), "artists")
            StatTile(w.streakDays.toString(), "days in a row, at most")
        }
    }
    item(key = "clock") {
        // The peak hour is zero-padded to two digits, so 9 reads "busiest hour 09:00".
        WrappedCard(w.clock.title, w.clock.line + " · busiest hour %02d:00".format(w.peakHour), null)
    }
    w.topAlbum?.let { a ->
        item(key = "album") {
            WrappedCard(
                "Album of the year",
                "${a.title} · ${a.subtitle} · ${a.minutes} minutes",
                a.thumbnailUrl,
            )
        }
    }
    w.onRepeat?.let { s ->
        item(key = "repeat") {
            WrappedCard(
                "On repeat",
                "${s.title} · ${s.subtitle} · ${s.plays} times in one day",
                s.thumbnailUrl,
            )
        }
    }
    // The busiest day's millisecond timestamp goes through the caller's formatter; its minute
    // count is read from a separate field.
    w.busiestDayMs?.let { day ->
        item(key = "day") {
            WrappedCard("Your biggest day", "${months.format(day)} · ${w.busiestDayMinutes} minutes", null)
        }
    }
    w.first?.let { f ->
        item(key = "first") {
            WrappedCard(
                "Where it started", "Your first song of $year: ${f.title} · ${f.subtitle}", f.thumbnailUrl,
            )
        }
    }

    item(key = "top-songs") { SectionHeading("Top songs") }
    // Only the first ten songs are shown, and each rank is its position in the full list plus one,
    // so the first entry is shown as 1.
    items(w.topSongs.take(10), key = { "ws-${it.title}-${it.subtitle}" }) { t ->
        TrackRow(
            title = t.title,
            sub = "${t.subtitle} · ${t.minutes} min",
            index = w.topSongs.indexOf(t) + 1,
            artUrl = t.thumbnailUrl,
            plays = t.plays,
        )
    }
    item(key = "top-artists") { SectionHeading("Top artists") }
    // The top five artists are ranked the same way, by indexOf in the full list plus one.
    items(w.topArtists.take(5), key = { "wa-${it.title}" }) { a ->
        StackRow(
            artUrl = a.thumbnailUrl,
            title = a.title,
            sub = "${a.plays} plays · ${a.minutes} min",
            rank = w.topArtists.indexOf(a) + 1,
        )
    }
    item(key = "end") { EndCap("That's a wrap") }
}

// Context menu for a whole song list, titled with the list's name.
fun smartPageMenu(s: List<Song>, name: String, at: Offset) = SongMenus.showList(s, at, name)

/**
 * Shows the download disc for the given songs, with null as its second argument.
 */
@Composable
fun SmartPageActionsTrailing(songs: List<Song>) {
    DownloadDisc(songs, null)
}
