/*
 * Builds the Replay page from the listening history. It collects the history records as state and
 * derives three things from them: a summary for a selectable period, a day streak and a set of
 * badges. The top ten songs and a fixed play context are then passed into one lazy list. Changing
 * the period recomputes only the summary; the streak and badges depend on the records alone.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.history.History
import com.drameto.data.history.Streaks
import com.drameto.desktop.play.PlayContext

@Composable
fun ReplayPage() {
    val records by History.records.collectAsState()
    // Starts at MONTH and survives recomposition; the period chips in the list's header write it.
    val periodState = remember { mutableStateOf(ReplayPeriod.MONTH) }
    val period by periodState
    // Keyed on records and period, so the summary is rebuilt only when either changes.
    val summary = remember(records, period) { History.replay(records, replaySince(period)) }
    // The current time is read only when records change, not on every recomposition.
    val streak = remember(records) { Streaks.dayStreak(records, System.currentTimeMillis()) }
    val badges = remember(records) { Streaks.badges(records) }
    // Keeps at most ten entries and drops those whose song is null, so the list can be shorter
    // than ten.
    val top = summary.topSongs.take(10).mapNotNull { it.song }
    val context = PlayContext("Your Replay", null, PlayContext.Kind.LIBRARY)
    val listState = rememberPageList(Page.Replay)

    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) { replayPageItems(summary, badges, top, context, periodState, streak, this) }
}

/**
 * This is a when expression with no else branch, so it must cover every Badge subtype, and a new
 * subtype needs a branch here.
 */
fun badgeText(b: Streaks.Badge): String = when (b) {
    is Streaks.Badge.DayStreak -> "${b.days}-day streak"
    is Streaks.Badge.NewArtists -> "${b.count} new artists this week"
    is Streaks.Badge.ArtistHours -> "${b.hours} hours with ${b.artist}"
}

@Composable
internal fun SectionHeading(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 8.dp),
        color = K.ink,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
fun StatTile(value: String, label: String) {
    // Clip comes before background so the fill follows the rounded corners, and padding comes
    // after it so the inset lies inside the fill.
    Column(
        modifier = Modifier
            .widthIn(min = 150.dp)
            .clip(RoundedCornerShape(K.corner))
            .background(K.raised)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(value, color = K.ink, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = K.ink2, fontSize = 13.sp)
    }
}
