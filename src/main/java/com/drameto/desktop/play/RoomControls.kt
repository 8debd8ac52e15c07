/*
 * The transport controls that the tray, the media keys and the screens press. While a Together
 * room takes a control (a guest following the host), it goes to the room; otherwise to the local
 * Player.
 */
package com.drameto.desktop.play

import com.drameto.data.model.Song
import com.drameto.data.together.Together
import com.drameto.desktop.Player
import com.drameto.desktop.together.DesktopTogether

/** Play, skip and seek, routed through the room when in one. */
object RoomControls {
    fun toggle() { if (!DesktopTogether.intercept(Together.Control.Toggle)) Player.toggle() }

    fun next() { if (!DesktopTogether.intercept(Together.Control.Next)) Player.next() }

    fun previous() { if (!DesktopTogether.intercept(Together.Control.Previous)) Player.previous() }

    fun seekTo(ms: Long) { if (!DesktopTogether.intercept(Together.Control.SeekTo(ms))) Player.seekTo(ms) }

    /** Offers [song] to the room as a pick; false when there is no room to take it. */
    fun toRoom(song: Song): Boolean = DesktopTogether.suggest(song)
}
