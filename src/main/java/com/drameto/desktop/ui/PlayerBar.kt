/*
 * The fixed bar along the bottom of the window. While another Klang Connect device plays, it is
 * that device's remote bar; otherwise it shows the local song (its cover opens the now-playing
 * panel), the transport through RoomControls (so a Together room hears it) with the sleep timer,
 * the seek rail with times, the side panel toggles with the Connect button, the volume, and the
 * mini player and full screen buttons. It also mirrors playback errors and Together notices into
 * toasts.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.drameto.data.connect.KlangConnect
import com.drameto.data.model.Song
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.radio.Radio
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.Cover
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.Player
import com.drameto.desktop.SidePanel
import com.drameto.desktop.play.RoomControls
import com.drameto.desktop.play.qualityLabel
import com.drameto.desktop.together.DesktopTogether
import kotlinx.coroutines.delay

/** The player bar: remote while another device plays or holds the bar paused, local otherwise. */
@Composable
fun PlayerBar() {
    LaunchedEffect(Unit) { PlayErrors.watch() }
    LaunchedEffect(Unit) { DesktopTogether.notices.collect(PlayerBarToastCollector) }
    LaunchedEffect(Unit) { KlangConnect.notices.collect(ToastCollector) }
    val elsewhere by KlangConnect.playingElsewhere.collectAsState()
    val remote = elsewhere
    if (remote != null) {
        RemotePlayerBar(remote)
        return
    }
    val queue by Player.queue.collectAsState()
    val index by Player.index.collectAsState()
    LocalBar(queue.getOrNull(index))
}

@Composable
private fun LocalBar(song: Song?) {
    val playing by Player.playing.collectAsState()
    val repeat by Player.repeat.collectAsState()
    val shuffled by Player.shuffled.collectAsState()
    val duration by Player.duration.collectAsState()
    val volume by Player.volume.collectAsState()
    val quality by Player.quality.collectAsState()
    // The engine's position is read every 250 ms, so the times and rail move between events.
    var position by remember { mutableLongStateOf(Player.positionMs()) }
    LaunchedEffect(Unit) {
        while (true) {
            position = Player.positionMs()
            delay(250)
        }
    }
    val liked = isLiked(song)
    Row(
        Modifier.fillMaxSize().clip(RoundedCornerShape(K.corner)).background(K.bar).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── Now playing: cover, title, artists and the like button. ──
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            if (song != null) {
                Cover(song.thumbnailUrl, 56.dp, RoundedCornerShape(6.dp), Modifier.clickable(onClick = { DesktopPrefs.openPanel(SidePanel.NOW) }))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f, fill = false)) {
                    Text(song.title, color = K.ink, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(song.artist, color = K.ink3, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Glyph(
                    if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    if (liked) "Remove from Liked songs" else "Add to Liked songs", accent = liked,
                ) { SongActions.setLiked(listOf(song), !liked) }
            }
        }
        // ── Transport and the seek rail. ──
        Column(
            Modifier.weight(1.4f).widthIn(max = 600.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            val episode = localEpisode(song)
            val skip = { delta: Long -> if (episode?.live == false) RoomControls.seekTo(remoteEpisodeStep(position, delta, duration)) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (episode != null) {
                    episode.speed?.let { SkipText(speedLabel(it), "Playback speed", onClick = episode.onSpeed) }
                    SkipText("-15", "Back 15 seconds", if (episode.live) K.faint else K.ink2) { skip(-15_000) }
                } else Glyph(Icons.Rounded.Shuffle, "Shuffle", accent = shuffled, dot = shuffled) { Player.toggleShuffle() }
                Glyph(Icons.Rounded.SkipPrevious, "Previous", size = 24.dp) { RoomControls.previous() }
                Box(
                    Modifier.size(40.dp).clip(RoundedCornerShape(20.dp)).background(K.ink)
                        .clickable(onClick = RoomControls::toggle),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = if (playing) "Pause" else "Play", tint = K.panel, modifier = Modifier.size(24.dp),
                    )
                }
                Glyph(Icons.Rounded.SkipNext, "Next", size = 24.dp) { RoomControls.next() }
                if (episode != null) {
                    SkipText("+15", "Forward 15 seconds", if (episode.live) K.faint else K.ink2) { skip(15_000) }
                } else Glyph(
                    if (repeat == Player.Repeat.ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                    "Repeat", accent = repeat != Player.Repeat.OFF, dot = repeat != Player.Repeat.OFF,
                ) { Player.cycleRepeat() }
                SleepTimer()
            }
            // A live stream has no length to seek in: a LIVE label stands in for the rail.
            if (episode?.live == true) {
                Text("LIVE", color = K.coral, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp)
            } else Row(verticalAlignment = Alignment.CenterVertically) {
                Text(timeText(position), color = K.ink3, fontSize = 11.sp)
                SeekBar(position, duration, Modifier.weight(1f).padding(horizontal = 8.dp), seekPreview(song, duration)) { RoomControls.seekTo(it) }
                Text(timeText(duration), color = K.ink3, fontSize = 11.sp)
            }
        }
        // ── Quality, side panels, Connect, volume, full screen. ──
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.End),
        ) {
            // The caption gives way first when the bar is narrow, so every button stays.
            qualityLabel(quality)?.let {
                Text(it, color = K.ink3, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            }
            // The side panel toggles and the Connect button.
            ComposableSingletonsConnectUi.panelToggles()
            Icon(Icons.AutoMirrored.Rounded.VolumeUp, "Volume", Modifier.padding(horizontal = 6.dp).size(20.dp), tint = K.ink2)
            // The 0–1 volume on a 0–1000 rail, as the remote bar does.
            SeekBar((volume * 1000).toLong(), 1000, Modifier.width(93.dp)) { Player.setVolume(it / 1000.0) }
            // The mini player and full screen buttons.
            ComposableSingletonsConnectUi.windowButtons()
        }
    }
}

/**
 * The local song's episode controls, as the remote bar has them: the speed (none while live) and
 * whether it is live; null for music.
 */
internal fun localEpisode(song: Song?): MiniEpisode? {
    song ?: return null
    val live = !Player.canSeek(song) || Radio.isRadio(song.videoId)
    if (!live && !Podcasts.isEpisode(song.videoId)) return null
    val speed = Player.episodeSpeed ?: AppSettings.sound.value.speed
    return MiniEpisode(speed.takeIf { !live }, live) { Player.chooseEpisodeSpeed(nextSpeed(speed)) }
}

/** The sleep timer choices, in minutes. */
private val SleepMinutes = listOf(15, 30, 45, 60)

/** The sleep timer: a moon that is coral while a timer runs, and its menu of choices. */
@Composable
private fun SleepTimer() {
    val sleep by Player._sleep.collectAsState()
    var open by remember { mutableStateOf(false) }
    Box {
        Glyph(Icons.Rounded.Bedtime, "Sleep timer", accent = sleep != null, dot = sleep != null) { open = true }
        if (open) {
            Popup(popupPositionProvider = BelowRightEdge, onDismissRequest = { open = false }, properties = PopupProperties(focusable = true)) {
                Column(menuSurface(Modifier.width(220.dp))) {
                    MenuHeader("Sleep timer", (sleep as? Player.Sleep.In)?.let { "Pauses at ${timeOfDay(it.atMs)}" })
                    SleepMinutes.forEach { min ->
                        MenuItem("$min minutes") {
                            open = false
                            Player.setSleep(Player.Sleep.In(min * 60_000L, System.currentTimeMillis() + min * 60_000L))
                        }
                    }
                    MenuItem("End of song", checked = sleep == Player.Sleep.EndOfSong) {
                        open = false
                        Player.setSleep(Player.Sleep.EndOfSong)
                    }
                    if (sleep != null) MenuItem("Turn off") {
                        open = false
                        Player.setSleep(null)
                    }
                }
            }
        }
    }
}

/** A wall-clock time such as 23:40. */
private fun timeOfDay(ms: Long): String = java.text.SimpleDateFormat("HH:mm").format(java.util.Date(ms))
