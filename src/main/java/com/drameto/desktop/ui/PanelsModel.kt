/*
 * Pure helpers that turn playback state into side-panel content: a lyric window, an up-next list
 * and a source caption.
 */
package com.drameto.desktop.ui

import com.drameto.data.lyrics.LyricLine
import com.drameto.desktop.play.PlayContext
import com.drameto.desktop.play.PlayQueue
import com.drameto.desktop.play.QueueEntry

/**
 * The pure pieces behind the side panels.
 */

/**
 * The synced line to highlight plus the next [around] lines, given a
 * playback position. Lines are assumed parsed in ascending start order.
 * Before the first line is reached, nothing is lit yet and the first
 * [around] lines are shown as "coming up".
 */
fun lyricWindow(
    lines: List<LyricLine>,
    positionMs: Long,
    around: Int = 3,
): Pair<Int, List<LyricLine>> {
    // This is -1 when no line has started yet or the list is empty; for example, starts 0, 5000
    // and 9000 at 6000 ms give 1.
    val lit = lines.indexOfLast { it.startMs <= positionMs }
    val from = lit + 1
    // Dropping lit + 1 shows only the lines after the lit one, and at -1 the window starts from
    // the first line.
    return lit to lines.drop(from).take(around)
}

/**
 * "What's coming up" – the user's added picks first, then the queue being
 * played from, then anything autoplay inserted.
 */
fun nextInQueue(limit: Int = 3): List<QueueEntry> {
    val (added, imported, auto) = PlayQueue.upNext()
    // take keeps the priority order, so the user's added picks fill the limit first.
    return (added + imported + auto).take(limit)
}

/**
 * The line under the transport: where you're listening from.
 */
fun contextLine(context: PlayContext?): String? =
    context?.let { "Playing from ${it.name}" }
