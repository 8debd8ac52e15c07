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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.data.download.DownloadState
import com.drameto.data.download.DownloadedLists
import com.drameto.data.download.Downloads
import com.drameto.data.model.Song
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.Player
import com.drameto.desktop.local.DesktopLocalMusic
import com.drameto.desktop.play.PlayContext
import com.drameto.desktop.ui.settings.SettingsSection

import java.util.Locale

val DownloadsWash = listOf(Color(0xFF2D9C6B), Color(0xFF7FD8A8))
val DownloadedInk = Color(0xFF3BD47A)

/** Human-readable size: bytes under 1 KB, one decimal under 10 KB, whole KB below 1 MB, then MB and GB. */
fun formatBytes(bytes: Long): String {
    // Values up to 1023 stay in whole bytes, for example 512 gives "512 B"; 1024 and above fall
    // through to the KB branch.
    if (bytes < 1024) return "$bytes B"
    val kb = bytes / 1024.0
    // Below 10 KB one decimal is kept, so 5000 bytes gives 4.88 and prints "4.9 KB". Above that
    // the value is truncated, not rounded, so 20999 bytes (20.5 KB) prints "20 KB". Locale.ROOT
    // keeps the decimal separator a dot whatever the user's locale.
    if (kb < 1024) return if (kb < 10) "%.1f KB".format(Locale.ROOT, kb) else "${kb.toLong()} KB"
    val mb = kb / 1024
    // Exactly 1048576 bytes gives kb = 1024, which fails the KB test, so it prints "1.0 MB".
    if (mb < 1024) return "%.1f MB".format(Locale.ROOT, mb)
    return "%.1f GB".format(Locale.ROOT, mb / 1024)
}

/**
 * Downloads: finished downloads as a playable table, then the songs still
 * downloading and the ones that failed. While no music folder is set, it offers
 * the user's Music folder.
 */
@Composable
fun DownloadsPage() {
    val entries by Downloads.entries.collectAsState()
    // Finished downloads are listed newest first by addedAt. The songs list below is mapped from
    // this one, so play order and table order both follow it.
    val done = remember(entries) { entries.values.filter { it.state == DownloadState.DONE }.sortedByDescending { it.addedAt } }
    val songs = remember(done) { done.map { it.song.toSong() } }
    // In-flight entries (queued or downloading) run oldest first, while failed entries below run
    // newest first. All three lists are recomputed only when the entries value changes.
    val going = remember(entries) { entries.values.filter { it.state == DownloadState.QUEUED || it.state == DownloadState.DOWNLOADING }.sortedBy { it.addedAt } }
    val failed = remember(entries) { entries.values.filter { it.state == DownloadState.FAILED }.sortedByDescending { it.addedAt } }
    // While this list is empty, the page shows the offer to add the Music folder near the bottom.
    val localFolders by DesktopPrefs.localFolders.collectAsState()

    val nav = LocalNav.current
    // Selection covers only the finished songs given to songTable. Pending and failed rows get no
    // selection.
    val selection = rememberSelection(songs)
    val list = rememberPageList(Page.Downloads)
    // The same context goes to play, shuffle and the song table, so playback started from any of
    // them is tied to "downloads".
    val context = PlayContext("Downloads", "downloads", PlayContext.Kind.LIBRARY)

    LazyColumn(Modifier.fillMaxSize(), state = list) {
        // The count covers finished songs only: 1 gives "1 song", 0 or 3 give "0 songs" and "3
        // songs". Songs still downloading or failed are not counted.
        coverHeader(
            "Playlist",
            "Downloads",
            null,
            false,
            "On this PC · ${if (songs.size == 1) "1 song" else "${songs.size} songs"}",
            Icons.Rounded.Download,
            DownloadsWash,
        )
        item(key = "actions") {
            // Play and shuffle are enabled only when there is at least one finished song. Play
            // starts at index 0, which is the newest download.
            ActionRow(
                context,
                songs.isNotEmpty(),
                { Player.playAll(songs, 0, context) },
                { Player.shuffleAll(songs, context) },
                null,
                { anchor -> SongMenus.showList(songs, anchor, "Downloads") },
            )
        }

        if (songs.isEmpty() && going.isEmpty() && failed.isEmpty()) {
            item(key = "empty") { }
        }
        // The finished table always comes first; the Downloading and Failed sections are added
        // after it only when they have rows.
        songTable(songs, selection = selection, context = context)

        if (going.isNotEmpty()) {
            item(key = "going-head") { SectionTitle("Downloading") }
            // The entries map holds one entry per videoId, so keys are unique within a section.
            // The "going-" and "failed-" prefixes keep them apart from each other and from the
            // fixed item keys.
            items(going, key = { "going-${it.song.videoId}" }) { PendingRow(it) }
        }
        if (failed.isNotEmpty()) {
            item(key = "failed-head") { SectionTitle("Failed") }
            items(failed, key = { "failed-${it.song.videoId}" }) { PendingRow(it) }
        }

        // The offer disappears as soon as any local folder is saved, because localFolders is
        // collected above and the page recomposes.
        if (localFolders.isEmpty()) {
            item(key = "local-offer") {
                // The path is built from the user.home system property plus "Music"; nothing here
                // checks that the folder exists.
                val music = java.io.File(System.getProperty("user.home"), "Music")
                Row(
                    Modifier.padding(start = 24.dp, top = 28.dp, end = 24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text("Music files on this PC can play here too.", color = K.ink2, fontSize = 14.sp)
                    PillButton("Add your Music folder") {
                        // The folder list is replaced rather than appended to, which is harmless
                        // here because it is empty whenever this button shows. It is saved before
                        // navigating so that the Local files page finds it.
                        DesktopPrefs.setLocalFolders(listOf(music))
                        nav.open(Page.LocalFiles)
                    }
                }
            }
        }
        // Trailing spacer so the last row isn't flush against the bottom edge when scrolled to the
        // end.
        item(key = "end") { androidx.compose.foundation.layout.Spacer(Modifier.height(32.dp)) }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 28.dp, bottom = 8.dp),
        color = K.ink,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** A row for a song that isn't a file yet — in flight or failed. */
@Composable
private fun PendingRow(e: com.drameto.data.download.DownloadEntry) {
    // The videoId is taken once and used by the Retry, Remove and Cancel handlers.
    val id = e.song.videoId
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 24.dp)
            .height(K.row)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        com.drameto.desktop.Cover(e.song.thumbnailUrl, 40.dp, RoundedCornerShape(4.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(e.song.title, color = K.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Failed entries show their error, or a fallback text when error is null. Downloading
            // entries show a bar, and anything else shows "Waiting". This page only passes queued,
            // downloading or failed entries here.
            when (e.state) {
                DownloadState.FAILED -> Text(
                    e.error ?: "Couldn't download it",
                    color = K.coral,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                DownloadState.DOWNLOADING -> LinearProgressIndicator(
                    progress = { e.progress },
                    modifier = Modifier.fillMaxWidth(0.6f),
                    color = DownloadedInk,
                    trackColor = K.divider,
                )
                else -> Text("Waiting", color = K.ink3, fontSize = 13.sp)
            }
        }
        // Failed rows offer Retry and Remove. For queued or downloading rows, Cancel is the same
        // Downloads.remove call.
        if (e.state == DownloadState.FAILED) {
            SmallPill("Retry") { Downloads.retry(id) }
            SmallPill("Remove") { Downloads.remove(id) }
        } else {
            SmallPill("Cancel") { Downloads.remove(id) }
        }
    }
}

@Composable
private fun SmallPill(label: String, onClick: () -> Unit) {
    // The pill is clipped before its background so the fill takes the rounded shape. Clickable is
    // applied before padding so the padded area also responds to clicks.
    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(16.dp))
            .background(K.divider)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = K.ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The download control every surface shares: a down-arrow to save the songs,
 * a check in the downloaded colour to take them back off, and while songs are
 * in flight a ring showing the average progress — its centre becomes the stop.
 */
@Composable
fun DownloadDisc(songs: List<Song>, list: ListToKeep?) {
    // Watch the downloads: the ring has to move while the songs come in, and the
    // check has to appear when they are done.
    val entries by Downloads.entries.collectAsState()
    // The selection is recomputed when the songs or any download entry change. When it wants no
    // songs, the control draws nothing at all.
    val selection = remember(songs, entries) { Downloads.selection(songs) }
    if (selection.wanted.isEmpty()) return
    val kept = remember(selection, entries) { keptOrComing(selection) }
    // The check shows only when every wanted song is kept; for example, 5 wanted with 4 kept still
    // shows the download arrow.
    val all = kept.size == selection.wanted.size
    val active = selection.active

    if (active.isNotEmpty()) {
        // Average over the wanted songs; finished ones count as whole.
        val progress = selection.wanted.sumOf {
            val e = entries[it.videoId]
            (if (e?.state == DownloadState.DONE) 1.0 else (e?.progress ?: 0f)).toDouble()
        }.toFloat() / selection.wanted.size
        // Tapping the ring removes only the wanted songs whose ids are still active; finished
        // downloads stay.
        Box(
            Modifier.size(40.dp).clip(CircleShape)
                .clickable { Downloads.removeAll(selection.wanted.filter { it.videoId in active }) },
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                progress = { progress },
                modifier = Modifier.size(30.dp),
                color = DownloadedInk,
                trackColor = K.divider,
                strokeWidth = 3.dp,
            )
            Icon(Icons.Rounded.Close, "Cancel download", Modifier.size(16.dp), tint = K.ink2)
        }
        // Return so the download/check glyph is not drawn next to the ring.
        return
    }

    Glyph(
        icon = if (all) Icons.Rounded.DownloadDone else Icons.Rounded.Download,
        label = if (all) "Remove download" else "Download",
        size = 26.dp,
        box = 40.dp,
        tint = if (all) DownloadedInk else null,
    ) {
        // The value of `all` was captured when this control was drawn, so it reflects the state
        // before the toggle. If everything was downloaded, the list is forgotten; otherwise it is
        // saved with the wanted song ids.
        SongActions.toggleDownload(songs)
        // Keep the list itself alongside its songs, or forget it when the
        // download is taken off.
        if (list != null) {
            if (all) DownloadedLists.remove(list.id)
            else DownloadedLists.save(list.id, list.title, list.subtitle, list.cover, selection.wanted.map { it.videoId })
        }
    }
}

/**
 * Full-screen offline notice with shortcuts to the library and to downloads.
 */
@Composable
fun OfflineMessage() {
    val nav = LocalNav.current
    Column(
        Modifier.fillMaxSize().padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("You're offline", color = K.ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            "Songs you've downloaded still play. Klang comes back here when the connection does.",
            color = K.ink2,
            fontSize = 14.sp,
        )
        androidx.compose.foundation.layout.Row(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PillButton("Your library") { nav.open(Page.Library) }
            PillButton("Downloads") { nav.open(Page.Downloads) }
        }
    }
}

val LocalWash = listOf(Color(0xFF3A5A8C), Color(0xFF8FB3E8))

@Composable
fun LocalFilesPage() {
    val nav = LocalNav.current
    val tracks by DesktopLocalMusic.tracks.collectAsState()
    val scanning by DesktopLocalMusic.scanning.collectAsState()
    val folders by DesktopPrefs.localFolders.collectAsState()
    // Scanned local tracks are converted to Song so the same table, player and menus work for them
    // as for downloads.
    val songs = remember(tracks) { tracks.map { it.toSong() } }
    val selection = rememberSelection(songs)
    val list = rememberPageList(Page.LocalFiles)
    val context = PlayContext("Local files", "local", PlayContext.Kind.LIBRARY)

    LazyColumn(Modifier.fillMaxSize(), state = list) {
        // While a scan runs, the subtitle gains a suffix, for example "On this PC · 12 songs ·
        // Looking for music…".
        coverHeader(
            "Folder",
            "Local files",
            null,
            false,
            "On this PC · ${if (songs.size == 1) "1 song" else "${songs.size} songs"}" +
                if (scanning) " · Looking for music…" else "",
            Icons.Rounded.Folder,
            LocalWash,
        )
        item(key = "actions") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The action row takes the remaining width, so Rescan and Music folders keep their
                // natural size at the right.
                Box(Modifier.weight(1f)) {
                    ActionRow(
                        context,
                        songs.isNotEmpty(),
                        { Player.playAll(songs, 0, context) },
                        { Player.shuffleAll(songs, context) },
                        null,
                        { anchor -> SongMenus.showList(songs, anchor, "Local files") },
                    )
                }
                Row(Modifier.padding(end = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    PillButton("Rescan") { DesktopLocalMusic.rescan() }
                    // Opens Settings straight at the Downloads section, where the music folders
                    // are listed.
                    PillButton("Music folders") { nav.open(Page.Settings(SettingsSection.DOWNLOADS)) }
                }
            }
        }
        // The empty message is held back during a scan so it doesn't show before results arrive.
        // Its text depends on whether any folder is set.
        if (songs.isEmpty() && !scanning) {
            item(key = "empty") {
                Text(
                    if (folders.isEmpty()) "Add a folder in Settings › Downloads › Music folders, and its music shows here."
                    else "No music files found in your music folders.",
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                    color = K.ink2,
                    fontSize = 14.sp,
                )
            }
        }
        // The table shows every scanned track; rows added by a rescan appear as the tracks flow
        // updates.
        songTable(songs, selection = selection, context = context)
        item(key = "end") { androidx.compose.foundation.layout.Spacer(Modifier.height(32.dp)) }
    }
}
