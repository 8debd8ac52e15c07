/*
 * Builds the radio page: song-radio cards ranked from recent play history, shelves of saved and
 * recently played stations, and a live-station grid filtered by tag chips and a search box.
 * RadioPage collects the History and Radio flows and the shared RadioModel state, so it recomposes
 * whenever any of them changes. Small helpers turn each station into a Song or a Card. Playing a
 * station always goes through playStation, which records the play before handing Player a one-item
 * queue.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.data.history.History
import com.drameto.data.history.PlayRecord
import com.drameto.data.model.Song
import com.drameto.data.radio.Radio
import com.drameto.data.isYouTubeId
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext

import kotlinx.coroutines.launch

/** Qualifying plays = plays inside the last 30 days. */
private const val SONG_RADIO_WINDOW_MS = 30L * 24 * 60 * 60 * 1000

/** Show at most this many song-radio cards. */
private const val SONG_RADIO_LIMIT = 7

/**
 * The chip label capitalises the first letter only, while the lowercase string is what model.tag
 * receives and what state.tag is compared against.
 */
private val TAGS = listOf("pop", "rock", "jazz", "classical", "electronic", "news", "talk")

/** Recent plays → song-radio cards, most played first, then most recently played. */
fun songRadioSeeds(records: List<PlayRecord>, now: Long = System.currentTimeMillis()): List<Song> {
  // The cutoff is inclusive: a play exactly 30 days old (2,592,000,000 ms before now) still
  // qualifies.
  val cutoff = now - SONG_RADIO_WINDOW_MS
  val qualifying =
    records.filter { it.playedAt >= cutoff && isYouTubeId(it.videoId) }
  // Songs with more plays rank first, and a tie goes to the more recent last play. Example: C
  // played 5 times outranks A and B, which were each played 3 times. B ranks ahead of A if B's
  // latest play is later. Only the top seven are kept.
  return qualifying
    .groupBy { it.videoId }
    .entries
    .sortedWith(
      compareByDescending<Map.Entry<String, List<PlayRecord>>> { it.value.size }
        .thenByDescending { e -> e.value.maxOf { it.playedAt } },
    )
    .take(SONG_RADIO_LIMIT)
    .map { entry ->
      val r = entry.value.maxBy { it.playedAt }
      // Card metadata comes from the newest record in the group. groupBy never yields an empty
      // group, so maxBy cannot fail here.
      Song(r.videoId, r.title, r.artist, r.thumbnailUrl, r.durationText, albumName = r.albumName)
    }
}

/** A station as a [Song]; `videoId` carries the station id. */
fun stationSong(s: Radio.Station): Song =
  Song(
    s.id,
    s.name,
    s.country?.takeIf { it.isNotBlank() }?.let { "Live · $it" } ?: "Live radio",
    thumbnailUrl = s.favicon?.takeIf { it.isNotBlank() },
  )

/**
 * The label is read when the card is built, so it reflects the favourite state at the moment the
 * card list was made.
 */
fun stationMenuLabel(s: Radio.Station): String =
  if (Radio.isFavourite(s.uuid)) "Remove from Your stations" else "Save to Your stations"

fun toggleFavourite(s: Radio.Station) {
  // The toggle reads the current flag and writes its inverse, and the toast names the new state.
  val on = !Radio.isFavourite(s.uuid)
  Radio.setFavourite(s, on)
  Toasts.show(if (on) "Saved to Your stations" else "Removed from Your stations")
}

/** Lazily built once. */
private val radioModel by lazy { RadioModel() }

fun playStation(s: Radio.Station) {
  // The play is recorded before playback starts, so the station joins the recent list even if
  // playback then fails.
  Radio.played(s)
  Player.playAll(listOf(stationSong(s)), 0, PlayContext(s.name, null, PlayContext.Kind.RADIO))
}

/**
 * Tapping the card and opening it both start playback. The context menu offers only the favourite
 * toggle.
 */
private fun stationCard(s: Radio.Station): Card =
  Card(
    key = "st-${s.uuid}",
    name = s.name,
    sub = s.details.ifBlank { "Live" },
    cover = s.favicon?.takeIf { it.isNotBlank() },
    onPlay = { playStation(s) },
    onOpen = { playStation(s) },
    menu = listOf(stationMenuLabel(s) to { toggleFavourite(s) }),
  )

/** Radio page: song radio from plays, saved and recent stations, and live stations. */
@Composable
fun RadioPage(model: RadioModel = radioModel) {
  val records by History.records.collectAsState()
  val favourites by Radio.favourites.collectAsState()
  val recent by Radio.recent.collectAsState()
  val state by model.state.collectAsState()
  val scope = rememberCoroutineScope()
  // This runs once per entry into composition. The model is a lazy singleton, so revisiting the
  // page reuses stations that are already loaded instead of fetching again.
  LaunchedEffect(Unit) { if (state.stations.isEmpty()) model.load() }

  // The seeds are recomputed only when records change, and `now` is taken at that moment.
  val seeds = remember(records) { songRadioSeeds(records) }
  // The search text lives here, seeded once from the model's query. Later changes to state.query
  // do not overwrite what the user typed.
  val typed = remember { mutableStateOf(state.query) }

  val listState = rememberPageList(Page.Radio)
  LazyColumn(Modifier.fillMaxSize(), state = listState) {
    item(key = "title") { PageTitle("Radio") }

    if (seeds.isNotEmpty()) {
      item(key = "song-radio") {
        CardShelf(
          title = "Song radio",
          cards =
            seeds.map { song ->
              Card(
                key = "sr-${song.videoId}",
                name = song.title,
                sub = song.artist,
                cover = song.thumbnailUrl,
                onPlay = { scope.launch { radioStartFirst(song) } },
                onOpen = { scope.launch { radioStartSecond(song) } },
              )
            },
          sub = "Endless, picked by Klang",
        )
      }
    }

    if (favourites.isNotEmpty()) item(key = "yours") {
      CardShelf("Your stations", favourites.map(::stationCard))
    }
    if (recent.isNotEmpty()) item(key = "recent") {
      CardShelf("Recently played", recent.map(::stationCard))
    }

    item(key = "live-head") {
      Box(Modifier.padding(start = 14.dp, top = 16.dp, end = 14.dp)) {
        ShelfTitle("Live stations", "From Radio Browser")
      }
      Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        FlowRow(
          Modifier.weight(1f),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          TAGS.forEach { t ->
            Chip(t.replaceFirstChar { it.uppercase() }, state.tag == t) {
              // Tapping the selected tag clears the filter (null). Tapping any other tag switches
              // to it.
              model.tag(if (state.tag == t) null else t)
            }
          }
        }
        Box(
          Modifier.width(280.dp).height(40.dp)
            .clip(RoundedCornerShape(20.dp)).background(K.field)
            .padding(horizontal = 16.dp),
          contentAlignment = Alignment.CenterStart,
        ) {
          // The placeholder is drawn under the field only while the text is empty.
          if (typed.value.isEmpty()) Text("Search stations", color = K.faint, fontSize = 14.sp)
          BasicTextField(
            value = typed.value,
            onValueChange = { typed.value = it },
            modifier = Modifier.fillMaxWidth().onKeyEvent(RadioEnterKeyHandler(model, typed)),
            textStyle = TextStyle(color = K.ink, fontSize = 14.sp),
            singleLine = true,
            cursorBrush = SolidColor(K.coral),
          )
        }
      }
    }
    when {
      // An error takes precedence. An empty list shows the "none" message only once loading has
      // finished. Otherwise the grid is shown, even while it is still empty during a load.
      state.error -> item(key = "error") {
        // Retry repeats the current search, or re-applies the current tag, which reloads the same
        // listing.
        PageError("Couldn't load this page", onRetry = { if (state.query.isBlank()) model.tag(state.tag) else model.search(state.query) })
      }
      state.stations.isEmpty() && !state.loading -> item(key = "none") {
        Text("No stations found", color = K.ink2, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp))
      }
      else -> item(key = "grid") {
        CardGrid(state.stations.map(::stationCard))
      }
    }
    item(key = "end") { PageEnd() }
  }
}
