/*
 * Builds the Compose now-playing panel for a podcast episode, resolving the episode record from
 * shared progress and saved lists before drawing anything. EpisodeNowPlaying reads several shared
 * state flows (EpisodeVideo.on, Podcasts.progress, Podcasts.saved, Podcasts.chapters) and
 * recomposes when any of them changes. It switches between local and party behaviour on whether a
 * remote device is passed. That choice decides where the video flag, the playback position and the
 * audio/video switch come from. The chapters button scrolls using two root positions that layout
 * callbacks record.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.ClosedCaption
import androidx.compose.material.icons.rounded.FormatListBulleted
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.OndemandVideo
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.connect.ConnectDevice
import com.drameto.data.connect.KlangConnect
import com.drameto.data.model.Song
import com.drameto.data.podcasts.EpisodeInfo
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.Artwork
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.Streams
import com.drameto.desktop.rememberProgress
import kotlinx.coroutines.launch

/**
 * Returns the stored record when one exists; otherwise builds a fresh PodcastEpisode from the
 * song's videoId, title, artist, artistId and thumbnailUrl, so callers always get a non-null
 * episode.
 */
fun nowPlayingEpisode(song: Song, kept: PodcastEpisode?): PodcastEpisode =
    kept ?: PodcastEpisode(song.videoId, song.title, song.artist, song.artistId, song.thumbnailUrl)

/**
 * The now-playing page for a podcast episode: the video player or the artwork (16:9 when video
 * shows, square otherwise), an audio/video switch, the title and creator links, Your Episodes
 * (save), the comments, the chapters when the episode has them, the description and the
 * creator's About card. While the video plays here, its quality and captions menus sit by the switch.
 */
@Composable
fun EpisodeNowPlaying(
    song: Song,
    remote: ConnectDevice? = null,
) {
    val nav = LocalNav.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Whether video shows: in a party it comes off the room's state, locally from EpisodeVideo.
    val videoId by EpisodeVideo.on.collectAsState()
    // With a remote device, a null anywhere in state, episode or video counts as false. Locally,
    // video shows only while EpisodeVideo.on holds this song's id, so moving to another song shows
    // audio without resetting the flow.
    val video = if (remote != null) remote.state?.episode?.video ?: false else videoId == song.videoId
    val progress by Podcasts.progress.collectAsState()
    val saved by Podcasts.saved.collectAsState()
    // The episode record this song points at (resume position, saved copy) — keyed by clip id.
    val kept = progress[song.videoId]?.episode
        ?: saved.firstOrNull { it.episode.videoId == song.videoId }?.episode
    // ep feeds the info load, the save toggle and the description fallback, so an unsaved,
    // unplayed episode still has a record to save.
    val ep = nowPlayingEpisode(song, kept)
    // Load the description and chapters; a failed load leaves the info null.
    val info by androidx.compose.runtime.produceState<EpisodeInfo.Info?>(null, song.videoId) {
        // produceState is keyed on song.videoId, so the load reruns only when the clip id changes,
        // not when kept changes. Any exception from EpisodeInfo.load becomes null, which later
        // means no chapters and the record's own description.
        value = runCatching { EpisodeInfo.load(ep) }.getOrNull()
    }
    val chapters = info?.chapters.orEmpty()
    val savedChapters = Podcasts.chapters.collectAsState()
    // Saved status is matched by videoId alone, the same key used to find kept.
    val isSaved = saved.any { it.episode.videoId == song.videoId }
    val scroll = rememberScrollState()
    // panelY and chaptersY hold root-space y positions written by onGloballyPositioned. The
    // chapters button combines them, and both start at 0 until the first layout pass.
    val panelY = remember { mutableStateOf(0f) }
    val chaptersY = remember { mutableStateOf(0f) }
    val position = rememberProgress(song)
    // In a party the position comes from rememberRemotePosition, fed by
    // KlangConnect.remotePositionMs. The elvis falls back to the local rememberProgress position
    // when there is no remote device or that call yields null.
    val posMs = remote?.let {
        rememberRemotePosition(it) { KlangConnect.remotePositionMs(it) }
    } ?: position.positionMs
    Column(
        Modifier.fillMaxSize().onGloballyPositioned { panelY.value = it.positionInRoot().y }
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Collapsing only writes the preference through DesktopPrefs.setPanelCollapsed(true). The
        // panel itself reacts to that preference elsewhere.
        PanelHeader(song.title, onCollapse = { DesktopPrefs.setPanelCollapsed(true) })

        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Three cases apply: local video mounts the player at 16:9, party video keeps the 16:9
            // artwork with no player, and audio shows square artwork.
            if (video && remote == null) EpisodeVideoBox(song, Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)))
            // In a party this device isn't playing the video, so there's no player to mount — keep the box shape, drop the surface.
            else if (video) Artwork(song.thumbnailUrl, shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)))
            else Artwork(song.thumbnailUrl, shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth().aspectRatio(1f))

            // Audio/Video switch. Locally it drives EpisodeVideo; in a party it goes through RemoteVideoSwitch.
            // The pills wrap onto a second line when the panel is too narrow for them all.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (remote == null) SwitchPill(
                    icon = if (video) Icons.Rounded.Headphones else Icons.Rounded.OndemandVideo,
                    label = if (video) "Switch to audio" else "Switch to video",
                ) { EpisodeVideo.on.value = if (video) null else song.videoId }
                else RemoteVideoSwitch(remote, song.videoId)
                // While the video plays here: its quality (the rungs it offers) and its captions.
                if (video && remote == null) {
                    val qualities by Streams.videoQualities.collectAsState()
                    val rungs = qualities[song.videoId].orEmpty()
                    var picking by remember { mutableStateOf(false) }
                    if (rungs.isNotEmpty()) Box {
                        SwitchPill(Icons.Rounded.HighQuality, "Quality") { picking = true }
                        if (picking) VideoQualityMenu(rungs) { picking = false }
                    }
                    val captions = rememberCaptionChoices(song)
                    val language = captionLanguage(song)
                    var captioning by remember { mutableStateOf(false) }
                    if (captions.isNotEmpty()) Box {
                        SwitchPill(Icons.Rounded.ClosedCaption, if (language == null) "Captions" else "Captions on") { captioning = true }
                        if (captioning) CaptionMenu(captions, language, onPick = { lang ->
                            EpisodeVideo.subtitles.value = lang?.let { song.videoId to it }
                        }) { captioning = false }
                    }
                }
                // The button appears only when the loaded info has chapters, matching the chapters
                // card below.
                if (chapters.isNotEmpty()) SwitchPill(Icons.Rounded.FormatListBulleted, "Chapters") {
                    // The chapters' offset from the panel's top, added to the current scroll.
                    scope.launch { scrollToChapters(scroll, chaptersY, panelY) }
                }
            }

            // Title and creator links, the Your Episodes toggle and the song menu.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Right-clicking the title opens the episode's song menu; the creator links open
                    // the show's menu.
                    TitleLink(
                        song,
                        color = K.ink,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.onRightClick { openSongMenu(song, it) },
                        maxLines = 2,
                    )
                    ArtistLinks(
                        song,
                        color = K.ink2,
                        modifier = Modifier.onRightClick { openArtistMenuAt(scope, nav, song, it) },
                    )
                }
                // The icon, tooltip and active state all follow isSaved. A click passes ep with
                // the inverse flag to Podcasts.setSaved.
                Glyph(
                    if (isSaved) Icons.Rounded.Bookmark else Icons.Rounded.BookmarkBorder,
                    if (isSaved) "Remove from Your Episodes" else "Add to Your Episodes",
                    active = isSaved,
                    size = 24.dp,
                    box = 36.dp,
                ) { Podcasts.setSaved(ep, !isSaved) }
                // The menu receives a one-element list holding just this song.
                SongMenuButton(listOf(song))
            }

            // The episode comments, right under the title.
            CommentsCard(song.videoId) { nav.open(Page.Episode(song.videoId)) }

            // The timestamp chapters, between the title and the description.
            if (chapters.isNotEmpty()) {
                // This box's root y is recorded for the chapters button's scroll target.
                Box(Modifier.onGloballyPositioned { chaptersY.value = it.positionInRoot().y }, contentAlignment = Alignment.TopStart) {
                    Card {
                        // A window of chapter rows around the one playing; a tap seeks, the toggle
                        // saves the chapter to Your Episodes.
                        ChapterSection(chapters, remote, position, nav, ep, song, savedChapters, posMs)
                    }
                }
            }

            // The loaded description, else the one the episode record carries.
            val description = info?.description ?: ep.description
            // The description shows the loaded text when the info load succeeded, otherwise
            // ep.description.
            Card {
                Text(
                    "Description",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The body is not line-limited, so a long description makes the card grow and the
                // panel scroll.
                Text(description.orEmpty(), style = MaterialTheme.typography.bodyMedium, color = K.ink2)
            }

            // The creator's About card closes the page, and the 8dp spacer adds room after it
            // inside the scrolling column.
            AboutArtist(song)
            Spacer(Modifier.height(8.dp))
        }
    }
}
