/*
 * Builds the desktop player-bar UI for playback that runs on another device through KlangConnect.
 * RemotePlayerBar binds RemoteBarContent to KlangConnect: positions come from remotePositionMs,
 * and every control becomes a KlangConnect.control call carrying an action string such as "seek",
 * "volume" or "repeat". RemoteBarContent polls the position with rememberRemotePosition and hands
 * it to RemoteControls. RemoteControls uses remoteEpisode and remoteLive to choose between music
 * controls and episode controls. remoteArt filters every thumbnail before it is drawn or saved.
 * remoteLyricsClock reads the same shared playingElsewhere state, so lyrics follow the remote
 * song.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.Tv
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.connect.ConnectDevice
import com.drameto.data.connect.DeviceKind
import com.drameto.data.connect.EpisodeState
import com.drameto.data.connect.KlangConnect
import com.drameto.data.library.LibraryStore
import com.drameto.data.podcasts.LiveEpisodes
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.Cover
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.LyricsClock
import com.drameto.desktop.SidePanel
import kotlinx.coroutines.delay
import java.net.URI

@Composable
internal fun KlangConnectButton() {
    // When Connect is disabled the button emits nothing, and neither state flow below is
    // collected.
    if (!KlangConnect.enabled) return
    // A non-null value means another device is currently playing.
    val playingElsewhere by KlangConnect.playingElsewhere.collectAsState()
    val panel by DesktopPrefs.panel.collectAsState()
    Glyph(
        Icons.Rounded.Devices, "Klang Connect",
        // Active while another device plays or the Connect panel is open.
        active = playingElsewhere != null || panel == SidePanel.CONNECT,
        onClick = { toggleConnectPanel() },
    )
}

// Polls the remote position every 500 ms so it advances smoothly between updates.
@Composable
fun rememberRemotePosition(device: ConnectDevice, positionMs: () -> Long): Long {
    // Seeded synchronously so the first frame already shows a position before the polling effect
    // starts.
    var position by remember { mutableLongStateOf(positionMs()) }
    // Keyed on the device: switching devices cancels this loop and starts a new one, while
    // recompositions for the same device leave it running.
    LaunchedEffect(device) {
        // The loop never exits by itself and stops only when the effect is cancelled.
        while (true) {
            position = positionMs()
            delay(500)
        }
    }
    return position
}

/**
 * The when has no else branch, so a new DeviceKind needs its own icon here.
 */
fun kindIcon(kind: DeviceKind): ImageVector = when (kind) {
    DeviceKind.PHONE -> Icons.Rounded.Smartphone
    DeviceKind.PC -> Icons.Rounded.Computer
    DeviceKind.TV -> Icons.Rounded.Tv
}

/** Only well-formed HTTP(S) thumbnails enter the image pipeline for remote state. */
fun remoteArt(url: String?): String? {
    // A null URL yields no art.
    url ?: return null
    // The URI constructor throws on malformed input, and runCatching turns that into null instead
    // of an exception.
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase()
    return url.takeIf { scheme in setOf("http", "https") && !uri.host.isNullOrBlank() }
}

// Whether the remote is playing a podcast episode or a live stream.
fun remoteEpisode(device: ConnectDevice): Boolean = device.state?.let { state ->
    state.song?.let { state.episode != null || Podcasts.isEpisode(it.videoId) || remoteLive(device) }
} == true

/**
 * Whether the remote's current item is a live broadcast: the episode state
 * says so when present, otherwise [knownLive] decides by the song's video id.
 */
fun remoteLive(
    device: ConnectDevice,
    knownLive: (String) -> Boolean = LiveEpisodes::isLive,
): Boolean =
    device.state?.episode?.let { it.live }
        ?: device.state?.song?.videoId?.let { knownLive(it) }
        ?: false

// Seek target for a skip, clamped to the length when it is known.
internal fun remoteEpisodeStep(positionMs: Long, deltaMs: Long, durationMs: Long): Long =
    (positionMs + deltaMs).coerceAtLeast(0L).let {
        // A duration of zero means the length is unknown and only the floor applies. For example,
        // 5000 + (-15000) gives 0, and 170000 + 15000 with a duration of 180000 gives 180000.
        if (durationMs > 0L) it.coerceAtMost(durationMs) else it
    }

/**
 * Transport for a remote device's playback: shuffle and repeat for music,
 * playback speed and 15 second skips for episodes, and below them a seek
 * rail, or a LIVE label for a live stream.
 */
@Composable
internal fun RemoteControls(
    device: ConnectDevice,
    position: Long,
    onControl: (String, positionMs: Long?, value: Float?) -> Unit,
    modifier: Modifier = Modifier,
    onEpisode: (String, Float, String) -> Unit = { action, value, id ->
        KlangConnect.control(device.id, action, value = value, songId = id)
    },
) {
    val state = device.state
    // Covers both podcast episodes and live streams, and decides whether the skip buttons replace
    // shuffle and repeat.
    val radio = remoteEpisode(device)
    // Live is only true inside the radio branch, so a plain song never loses its seek rail.
    val live = radio && remoteLive(device)
    // With no reported state the duration is 0, so skips have no upper clamp.
    val duration = state?.durationMs ?: 0L
    val playing = state?.playing == true
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            val shuffle = state?.shuffle ?: false
            if (radio) {
                // The speed request is tied to the song id, so without a video id no pill appears.
                val id = state?.song?.videoId
                // The speed pill only shows for an episode that isn't live.
                state?.episode?.takeUnless(EpisodeState::live)?.let { episode ->
                    if (id != null) {
                        // The tap sends the next speed through onEpisode, which by default goes
                        // straight to KlangConnect.control with the song id rather than through
                        // onControl.
                        SkipText(speedLabel(episode.speed), "Playback speed", onClick = {
                            onEpisode("episodeSpeed", nextSpeed(episode.speed), id)
                        })
                    }
                }
                // On a live stream the button is dimmed but still clickable. RemoteControlsSkip
                // then drops the tap.
                SkipText(
                    "-15", "Back 15 seconds",
                    color = if (live) K.faint else K.ink2,
                    onClick = { RemoteControlsSkip(live, onControl, position, duration, -15_000) },
                )
            } else Glyph(
                Icons.Rounded.Shuffle, if (shuffle) "Shuffle off" else "Shuffle",
                active = shuffle, dot = true,
                onClick = { onControl("shuffle", null, if (shuffle) 0f else 1f) },
            )
            Glyph(Icons.Rounded.SkipPrevious, "Previous", size = 24.dp, onClick = { onControl("previous", null, null) })
            // The button asks for the opposite of the reported playing flag. The icon only flips
            // after the remote reports its new state.
            Box(
                modifier = Modifier.size(32.dp).clip(CircleShape).background(K.ink)
                    .clickable { onControl(if (playing) "pause" else "play", null, null) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    if (playing) "Pause" else "Play",
                    Modifier.size(20.dp), tint = K.panel,
                )
            }
            Glyph(Icons.Rounded.SkipNext, "Next", size = 24.dp, onClick = { onControl("next", null, null) })
            // Repeat modes: 0 is off, 1 is repeat-one (shown with the RepeatOne icon) and 2 is the
            // remaining mode. Each tap cycles 0 → 2 → 1 → 0, and the label names what the tap will
            // do.
            val repeat = state?.repeat ?: 0
            if (radio) {
                SkipText(
                    "+15", "Forward 15 seconds",
                    color = if (live) K.faint else K.ink2,
                    onClick = { RemoteControlsSkip(live, onControl, position, duration, 15_000) },
                )
            } else Glyph(
                if (repeat == 1) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                when (repeat) { 1 -> "Repeat off"; 2 -> "Repeat one"; else -> "Repeat" },
                active = repeat != 0,
                dot = true,
                onClick = { onControl("repeat", null, when (repeat) { 0 -> 2f; 2 -> 1f; else -> 0f }) },
            )
        }
        // A live stream has no meaningful position or length, so a LIVE label replaces the rail.
        if (live) {
            Text("LIVE", color = K.coral, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp)
        } else Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(timeText(position), Modifier.widthIn(min = 40.dp), color = K.ink3, fontSize = 12.sp)
            // A drag reports a position in milliseconds, which is forwarded as a "seek" action.
            SeekBar(position, duration, Modifier.weight(1f), onSeek = { onControl("seek", it, null) })
            Text(timeText(duration), Modifier.widthIn(min = 40.dp), color = K.ink3, fontSize = 12.sp)
        }
    }
}

// Skips are ignored while the remote plays a live stream.
private fun RemoteControlsSkip(
    live: Boolean,
    onControl: (String, Long?, Float?) -> Unit,
    position: Long,
    duration: Long,
    delta: Long,
) {
    // For example, with a position of 60000, a delta of -15000 and a duration of 180000, this
    // sends a seek to 45000. Nothing is sent while live.
    if (!live) onControl("seek", remoteEpisodeStep(position, delta, duration), null)
}

/**
 * Bar layout for a remote device's playback: what is playing, the transport,
 * the volume between the caller's [panels] and [after] slots, and a chip
 * naming the playing device that opens the picker.
 */
@Composable
fun RemoteBarContent(
    device: ConnectDevice,
    positionMs: () -> Long,
    onControl: (String, Long?, Float?) -> Unit,
    onOpenPicker: () -> Unit,
    panels: @Composable () -> Unit = {},
    after: @Composable () -> Unit = {},
) {
    val state = device.state
    // Recomputed every 500 ms and passed down, so the time text and seek rail advance between
    // remote updates.
    val position = rememberRemotePosition(device, positionMs)
    // Updated locally while dragging, reset whenever the remote reports a new volume.
    var volume by remember(state?.volume) { mutableStateOf(state?.volume ?: 1f) }
    Column(
        Modifier.fillMaxSize().background(K.bar),
        verticalArrangement = Arrangement.Top,
    ) {
     // The weight lets this row take all the height above the fixed 20 dp device chip.
     Row(
        Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ── Now playing: cover, title, artist and the like button. ──
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val song = state?.song
            // Only HTTP(S) thumbnails with a host reach Cover. Any other URL shows as no art.
            Cover(remoteArt(song?.thumbnailUrl), 48.dp, RoundedCornerShape(4.dp))
            Column(Modifier.weight(1f, fill = false)) {
                // Falls back to "Nothing playing" when the remote reports no song.
                Text(
                    song?.title ?: "Nothing playing",
                    color = K.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(song?.artist.orEmpty(), color = K.ink3, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The remote song is liked through the local library.
            state?.song?.let { remote ->
                val song = remember(remote) {
                    // Keyed on the remote song, so a new item rebuilds the local copy. The
                    // thumbnail is replaced by its filtered form, so a rejected URL is never
                    // written into the library.
                    remote.toSong().copy(thumbnailUrl = remoteArt(remote.thumbnailUrl))
                }
                // The liked state picks both the icon and the value the toggle writes, !liked.
                val liked = isLiked(song)
                // The toggle writes to LibraryStore, not to the remote device.
                Glyph(
                    if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    if (liked) "Remove from Liked songs" else "Save to Liked songs",
                    active = liked,
                    onClick = { LibraryStore.setLiked(song, !liked) },
                )
            }
        }
        // ── Transport controls. ──
        RemoteControls(device, position, onControl, Modifier.weight(1.4f).widthIn(max = 600.dp))
        // ── Volume of the remote device, between the caller's slots. ──
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
        ) {
            // The caller's panels slot sits before the volume icon, and the after slot follows the
            // slider.
            panels()
            Icon(
                Icons.AutoMirrored.Rounded.VolumeUp, "Volume on ${device.name}",
                Modifier.padding(horizontal = 6.dp).size(20.dp), tint = K.ink2,
            )
            // The 0–1 volume is scaled to a 0–1000 rail: 0.42 shows as 420, and a drag to 730 sets
            // 0.73 locally and sends it as "volume". The local value holds until the remote
            // reports a different volume, which rebuilds it through the remember key.
            SeekBar((volume * 1000).toLong(), 1000, Modifier.width(93.dp), onSeek = { next ->
                volume = next / 1000f
                onControl("volume", null, volume)
            })
            after()
        }
     }
        // ── Chip naming the playing device; opens the device picker. ──
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 4.dp).height(20.dp).clip(RoundedCornerShape(K.corner)).background(K.coral).clickable(onClick = onOpenPicker).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon shows the playing device's kind using the same mapping as kindIcon.
            Icon(kindIcon(device.kind), null, Modifier.size(14.dp), tint = K.onCoral)
            // Centred line-height alignment with trimming on both sides keeps the 12 sp text
            // vertically centred inside the 20 dp chip.
            Text(
                "Playing on ${device.name}", Modifier.padding(start = 6.dp), color = K.onCoral, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                style = TextStyle(
                    lineHeight = 14.sp,
                    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
                ),
            )
        }
    }
}

/**
 * Lyrics clock that follows a remote device: the duration and position come
 * from its reported state, and seeks are sent to [deviceId].
 */
fun remoteLyricsClock(deviceId: String): LyricsClock = LyricsClock(
    durationMs = { song ->
        KlangConnect.playingElsewhere.value?.state
            ?.takeIf { it.song?.videoId == song.videoId }?.durationMs ?: 0L
    },
    liveMs = { KlangConnect.playingElsewhere.value?.let(KlangConnect::remotePositionMs) ?: 0L },
    onSeek = { KlangConnect.control(deviceId, "seek", it) },
)

/** Player bar that drives [device]'s playback remotely. */
@Composable
fun RemotePlayerBar(device: ConnectDevice) = RemoteBarContent(
    device = device,
    positionMs = { KlangConnect.remotePositionMs(device) },
    onControl = { action, position, value -> KlangConnect.control(device.id, action, position, value) },
    onOpenPicker = { DesktopPrefs.setPanel(SidePanel.CONNECT) },
    // The same side panel toggles and mini player / full screen buttons as the local bar.
    panels = ComposableSingletonsConnectUi.panelToggles,
    after = ComposableSingletonsConnectUi.windowButtons,
)
