/*
 * Builds the rows of the History list and small helpers for its group rows and replay stats.
 * historyList adds a header, an actions row, an empty hint when no days are shown, then a row for
 * each day followed by a row for each of its groups. Whether a group is expanded is read from the
 * shared open map under that group's key, so writing to the map rebuilds the list with or without
 * that group's plays. The other helpers set a row's rotation, store a row's layout coordinates,
 * write the chosen replay period into state, and lay out stat tiles and badge chips.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import com.drameto.data.history.HistoryDay
import com.drameto.data.history.HistoryGroup
import com.drameto.data.history.PlayRecord
import com.drameto.data.history.ReplaySummary
import com.drameto.data.history.Streaks
import java.text.SimpleDateFormat

/** Tints for a History hero. */
private val HistoryWash = listOf(Color(0xFFFF2D78), Color(0x44FF2D78), Color(0xFF101010))

// ── History ──────────────────────────────────────────────────────────────────────────

/** Rows of the History list: the header, the actions row, then each day with its groups;
 *  an expanded group lists its plays right below it. */
fun LazyListScope.historyList(
    records: List<PlayRecord>,
    shown: List<HistoryDay>,
    nav: Nav,
    songsState: State<List<PlayRecord>>,
    filterState: MutableState<Boolean?>,
    open: SnapshotStateMap<String, Boolean>,
    time: SimpleDateFormat,
) {
    // The count label is singular only for exactly one record: 1 gives "1 play", while 0 or 3 give
    // "0 plays" or "3 plays".
    coverHeader("Your listening", "History", null, false, "All your devices · " + if (records.size == 1) "1 play" else "${records.size} plays", Icons.Rounded.History, HistoryWash)
    item(key = "actions") { historyActions(nav, songsState, filterState) }
    if (shown.isEmpty()) item(key = "empty") { EmptyHint("Nothing's playing yet. Go pick something.") }
    for (day in shown) {
        item(key = "day-${day.dayStart}") { historyDay(day) }
        for (g in day.groups) {
            // The first play's time and video id give a key that stays stable across
            // recompositions. The group row, the open map and playKey for the group's plays all
            // share this key.
            val key = "group-${g.plays.first().playedAt}-${g.plays.first().videoId}"
            // A key that is absent from the map counts as collapsed.
            val expanded = open[key] == true
            item(key = key) { historyGroupRow(g, expanded, key, nav, open) }
            // Plays are listed in the reverse of the group's stored order.
            if (expanded) {
                val plays = g.plays.asReversed()
                items(plays.size, HistoryPageItemKey({ p -> playKey(key, p) }, plays), HistoryPageItemContentType(HistoryPageItemsNull, plays)) { i ->
                    HistoryPageItemContent(plays, time)(this, i)
                }
            }
        }
    }
    // Leaves 80dp of empty space after the last row.
    item(key = "end") { Spacer(Modifier.height(80.dp)) }
}

// Layer block of a group row: turns with the animated angle.
private fun GraphicsLayerScope.groupRowLayer(turnState: State<Float>) {
    // Reading the state inside the layer block lets a new angle in degrees reach the layer on
    // redraw.
    rotationZ = turnState.value
}

// Keeps a play row's on-screen position for anchoring.
private fun trackPlayRow(origin: WindowSpot, coords: LayoutCoordinates) {
    // Keeps only the latest coordinates, so each new layout replaces the previous one.
    origin.coords = coords
}

private fun selectPeriod(periodState: MutableState<ReplayPeriod>, period: ReplayPeriod) {
    periodState.value = period
}

@Composable
fun FlowRowScope.replayStats(summary: ReplaySummary, streak: Int) {
    // Integer division drops partial minutes: 119999 ms shows as 1.
    StatTile((summary.listenedMs / 60000).toString(), "minutes listened")
    StatTile(summary.songCount.toString(), "songs")
    StatTile(summary.artistCount.toString(), "artists")
    // Only a streak of exactly 1 takes the singular label.
    StatTile(streak.toString(), if (streak == 1) "day in a row" else "days in a row")
}

@Composable
fun FlowRowScope.replayBadges(badges: List<Streaks.Badge>) {
    // Adds one chip per badge, in list order.
    badges.forEach { b -> BadgeChip(badgeText(b)) }
}
