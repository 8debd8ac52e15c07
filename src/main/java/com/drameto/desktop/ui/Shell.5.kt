/*
 * Gathers one-line accessors that read or write Compose State and MutableState holders, so callers
 * get widths, flags, the queue and the page without touching value directly. A sidebar helper
 * writes the collapsed preference through DesktopPrefs, and two composable hosts pass state or
 * plain values on to RightPanelSlot and FullScreenPlayer.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.drameto.data.connect.ConnectDevice
import com.drameto.data.model.Song
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.SidePanel

// The small helpers below wrap direct state reads and writes in plainly named functions so the
// places that use them read as ordinary code.
private fun readSidePanel(sidePanel: State<SidePanel?>): SidePanel? = sidePanel.value
private fun readLatestWidth(latestWidth: State<Float>): Float = latestWidth.value
/**
 * Writing through the MutableState makes Compose recompose every scope that read isDragging.
 */
private fun writeIsDragging(isDragging: MutableState<Boolean>, value: Boolean) {
    isDragging.value = value
}
private fun readIsDragging(isDragging: MutableState<Boolean>): Boolean = isDragging.value
private fun readIsHovered(isHovered: State<Boolean>): Boolean = isHovered.value
private fun writeOwnsKey(ownsKey: MutableState<Boolean>, value: Boolean) {
    ownsKey.value = value
}
/**
 * Unlike its neighbours this reader is internal, so other code in the module can check ownsKey
 * too.
 */
internal fun readOwnsKey(ownsKey: MutableState<Boolean>): Boolean = ownsKey.value
private fun readIsOnline(isOnline: State<Boolean>): Boolean = isOnline.value
private fun readRemoteDevice(remoteDevice: State<ConnectDevice?>): ConnectDevice? = remoteDevice.value
private fun readQueueIndex(queueIndex: State<Int>): Int = queueIndex.value
private fun readPlayQueue(playQueue: State<List<Song>>): List<Song> = playQueue.value
private fun readFolded(folded: State<Boolean>): Boolean = folded.value
private fun readFull(full: State<Boolean>): Boolean = full.value
private fun readPanelWidth(panelWidth: State<Float>): Float = panelWidth.value
private fun readSidebarWidth(sidebarWidth: State<Float>): Float = sidebarWidth.value
private fun readPage(page: State<Page>): Page = page.value
private fun readPairOfPageAndList(listed: State<Pair<Page, LazyListState>>): Pair<Page, LazyListState> = listed.value

// Clears the sidebar's collapsed flag once the drag is done.
internal fun expandSidebarWhenDone(width: Float, done: Boolean) {
    // When done is false nothing is written, so calling this on every drag step changes the
    // preference only once, at the end.
    if (done) DesktopPrefs.setSidebarCollapsed(false)
}

/** Right-column host: reads the current side panel and shows it; the panel must be set here. */
@Composable
private fun RightPanelSlotHost(sidePanel: State<SidePanel?>) {
    // Reading the state here makes this host recompose when the panel changes. A null value makes
    // the !! throw a NullPointerException, so callers may show this host only while a panel is
    // set.
    RightPanelSlot(readSidePanel(sidePanel)!!)
}

/** Shows the full-screen player for the song playing on a remote device. */
@Composable
private fun RemoteFullScreenHost(remoteSong: Song, remote: ConnectDevice) =
    FullScreenPlayer(remoteSong, remote)
