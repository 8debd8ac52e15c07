/*
 * Builds the history screen by merging song records with podcast plays, grouping them into days
 * through HistoryGroups.build and optionally narrowing those groups by kind. The result goes to
 * historyList inside a LazyColumn, and each derived value is remembered on its inputs, so
 * regrouping only reruns when they change.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.drameto.data.history.History
import com.drameto.data.history.HistoryGroups
import java.text.SimpleDateFormat
import java.util.Locale

val historyWash = listOf(Color(0xFF4A5568), Color(0xFFA0AEC0))
val smartWash = listOf(Color(0xFF2F80ED), Color(0xFF56CCF2))

@Composable
fun HistoryPage() {
    val nav = LocalNav.current
    val songsState = History.records.collectAsState()
    val songs by songsState
    val episodes by History.podcastPlays.collectAsState()
    // null shows everything, otherwise only podcast (true) or song (false) groups
    val filterState = remember { mutableStateOf<Boolean?>(null) }
    val filter by filterState

    val records = remember(songs, episodes) {
        // When there are no episodes, the songs list is reused as is instead of being copied by
        // concatenation.
        if (episodes.isEmpty()) songs else songs + episodes
    }
    val days = remember(records) { HistoryGroups.build(records) }
    // A day left with no matching groups is dropped, so a day holding only song groups disappears
    // when filter is true.
    val shown = remember(days, filter) {
        if (filter == null) days
        else days.mapNotNull { day ->
            day.groups.filter { it.podcast == filter }
                .takeIf { it.isNotEmpty() }
                ?.let { day.copy(groups = it) }
        }
    }
    // Which groups are folded open, by group key; kept here so it outlives recompositions and is
    // shared with the page content.
    val open = remember { mutableStateMapOf<String, Boolean>() }
    val time = remember { SimpleDateFormat("HH:mm", Locale.ENGLISH) }
    val listState = rememberPageList(Page.History)

    LazyColumn(Modifier.fillMaxSize(), listState) {
        historyList(records, shown, nav, songsState, filterState, open, time)
    }
}
