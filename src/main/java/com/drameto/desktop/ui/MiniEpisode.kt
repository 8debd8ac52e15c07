package com.drameto.desktop.ui

/**
 * Episode state shown by the mini player: [speed] (null when there is none), the
 * [live] badge, and [onSpeed] to change the speed.
 */
data class MiniEpisode(val speed: Float?, val live: Boolean, val onSpeed: () -> Unit = {})
