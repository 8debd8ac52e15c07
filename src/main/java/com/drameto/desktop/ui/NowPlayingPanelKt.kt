/*
 * Helpers for the now-playing panel: private ones unwrap and assign Compose state holders and fade
 * a graphics layer by a shown fraction; the panel calls the ones that draw a song's thumbnail
 * (canvasContent) and open song or artist menus at a pointer offset. Each reader returns the holder's current value, so calling it from composition
 * or a layer block records a snapshot read, and that caller reruns when the value changes.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

import com.drameto.data.model.ArtistPage
import com.drameto.data.model.Song
import com.drameto.data.podcasts.PodcastShow
import com.drameto.data.settings.InterfaceSettings
import com.drameto.desktop.Artwork
import com.drameto.desktop.Player
import com.drameto.desktop.play.QueueEntry

import kotlinx.coroutines.CoroutineScope

private fun readHovered(hovered: State<Boolean>): Boolean = hovered.value
private fun readShown(shown: State<Float>): Float = shown.value
private fun readUi(ui: State<InterfaceSettings>): InterfaceSettings = ui.value
private fun readInk(ink: State<Color>): Color = ink.value
/**
 * Uses longValue on the primitive-specialised MutableLongState, which skips boxing the Long on
 * every read.
 */
private fun readPosition(position: MutableLongState): Long = position.longValue
/**
 * Assigning longValue notifies every snapshot reader of this state, so any composition or layer
 * that read the position through readPosition is invalidated.
 */
private fun writePosition(position: MutableLongState, value: Long) { position.longValue = value }
private fun readFromCover(fromCover: State<Boolean>): Boolean = fromCover.value
private fun readEntries(entries: State<List<QueueEntry>>): List<QueueEntry> = entries.value
private fun readIndex(index: State<Int>): Int = index.value
private fun readQuality(quality: State<Player.Quality>): Player.Quality = quality.value
private fun readShow(show: MutableState<PodcastShow?>): PodcastShow? = show.value
/**
 * Passing null clears the stored show; readers then see null on their next read.
 */
private fun writeShow(show: MutableState<PodcastShow?>, value: PodcastShow?) { show.value = value }
private fun readFound(found: MutableState<Pair<String, ArtistPage>?>): Pair<String, ArtistPage>? = found.value
/**
 * Stores a String paired with its ArtistPage together, so readers never see one updated without
 * the other; null clears both.
 */
private fun writeFound(found: MutableState<Pair<String, ArtistPage>?>, value: Pair<String, ArtistPage>?) { found.value = value }

/** Sets the layer's alpha to the current [shown] value. */
private fun GraphicsLayerScope.applyShownAlpha(shown: State<Float>) { alpha = readShown(shown) }

/**
 * RoundedCornerShape with a 0.dp radius gives square corners, and fillMaxSize makes the thumbnail
 * fill the bounds its parent gives it.
 */
@Composable
internal fun canvasContent(song: Song) = Artwork(song.thumbnailUrl, Modifier.fillMaxSize(), RoundedCornerShape(0.dp))

/** Open the right-click menu for [song] anchored at [at], via [SongMenus]. */
internal fun onTitleRightClick(song: Song, at: Offset) = SongMenus.show(listOf(song), at)

/** Open the artist menu for [song] anchored at [at]. */
internal fun onArtistRightClick(scope: CoroutineScope, nav: Nav, song: Song, at: Offset) =
    openArtistMenu(scope, nav, song, at)
