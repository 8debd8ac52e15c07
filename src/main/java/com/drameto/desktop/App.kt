/*
 * The main window's content: the shell in the palette the user chose, fed with the playing song,
 * the open side panel, one navigator and one search focus for the whole window.
 */
package com.drameto.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.drameto.desktop.ui.KlangTheme
import com.drameto.desktop.ui.Nav
import com.drameto.desktop.ui.rememberKlangColors
import com.drameto.desktop.ui.themedShell

/** The app behind the account gate. The song is null while the queue is empty. */
@Composable
fun App() {
    val nav = remember { Nav() }
    val search = remember { FocusRequester() }
    val queue by Player.queue.collectAsState()
    val index by Player.index.collectAsState()
    val panel = DesktopPrefs.panel.collectAsState()
    val colors = rememberKlangColors()
    // The palette is applied before any child reads K.
    KlangTheme.apply(colors)
    themedShell(colors, nav, search, queue.getOrNull(index), panel)
}
