/*
 * Bundles what the navigation chrome draws: tabs with the selected index, tab and search
 * callbacks, an optional mini composable taking a live flag, and the lens.
 */
package com.drameto.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.drameto.data.settings.DockLens

internal class ChromeContent(
    val tabs: List<ChromeTab>,
    val selected: Int?,
    val onSelect: (Int) -> Unit,
    val onExpand: () -> Unit,
    val searchSelected: Boolean,
    val onSearch: () -> Unit,
    val onSearchLongPress: () -> Unit,
    val mini: (@Composable (live: Boolean, modifier: Modifier) -> Unit)?,
    val lens: DockLens,
)
