/*
 * Shows one year's Wrapped summary as a scrolling list. It collects the History records, derives
 * the available years and that year's summary, and rebuilds both only when the records or the year
 * change, then passes them to wrappedPageContent to fill the list.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.drameto.data.history.History
import com.drameto.data.history.Wrapped
import java.text.SimpleDateFormat
import java.util.Locale

// Wrapped listening summary page for the given year.
@Composable
fun WrappedPage(year: Int) {
    val nav = LocalNav.current
    val records by History.records.collectAsState()
    val years = remember(records) { wrappedYears(records) }
    val summary = remember(records, year) {
        val (from, to) = wrappedSpan(year)
        // Only the upper bound is applied here; the span's start is passed on to summarize.
        val filtered = records.filter { it.playedAt <= to }
        Wrapped.summarize(filtered, from, to)
    }
    // Created once per composition; the pattern gives text such as "Monday 3 March".
    val months = remember { SimpleDateFormat("EEEE d MMMM", Locale.ENGLISH) }
    val state = rememberPageList(Page.Wrapped(year))
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = state
    ) {
        wrappedPageContent(summary, year, years, nav, months)
    }
}
