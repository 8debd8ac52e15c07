/*
 * Composable pieces for the history list, each an item in a lazy list. Filter chips write a
 * three-state filter, day headers label each day, and group rows toggle their own entry in a
 * shared expansion map keyed by a string. A key helper builds stable item keys for play records.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.history.HistoryDay
import com.drameto.data.history.HistoryGroup
import com.drameto.data.history.PlayRecord

// Filter chips plus, when there is any history, the Replay and Wrapped shortcuts.
@Composable
fun LazyItemScope.historyActions(nav: Nav, songs: State<List<PlayRecord>>, filter: MutableState<Boolean?>) {
    Row(
        Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selecting the active chip again clears the filter.
        Chip("Music", filter.value == false, remember { { filter.value = if (filter.value == false) null else false } })
        // The filter is null for all items, false for music and true for podcasts, so the two
        // chips are mutually exclusive.
        Chip("Podcasts", filter.value == true, remember { { filter.value = if (filter.value == true) null else true } })
        if (songs.value.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            PillButton("Your Replay", remember(nav) { { nav.open(Page.Replay) } })
            // The lambda reads songs.value only when clicked, so remembering on the State object
            // keeps it current. It opens the first year that wrappedYears returns.
            PillButton("Wrapped", remember(nav, songs) { { nav.open(Page.Wrapped(wrappedYears(songs.value).first())) } })
        }
    }
}

@Composable
fun LazyItemScope.historyDay(day: HistoryDay) {
    Text(
        historyDayLabel(day.dayStart),
        Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 8.dp),
        color = K.ink,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
fun LazyItemScope.historyGroupRow(g: HistoryGroup, expanded: Boolean, key: String, nav: Nav, open: SnapshotStateMap<String, Boolean>) {
    // The toggle captures expanded, so it is remembered on both key and expanded; otherwise a
    // stale lambda would keep writing the same value into open.
    GroupRow(
        g,
        expanded,
        remember(key, expanded) { { open[key] = !expanded } },
        remember(nav) { { page: Page -> nav.open(page) } },
    )
}

/**
 * The play time is part of the key, so two plays of one video stay distinct, for example
 * "k-v1-100" and "k-v1-200".
 */
fun playKey(key: String, record: PlayRecord): Any = "$key-${record.videoId}-${record.playedAt}"
