/*
 * Builds the clickable bylines, titles and badges used across song rows, and the lookups behind
 * them. ArtistLinks and AlbumLink decide whether a song can link at all, then build an
 * AnnotatedString whose link spans call openArtist, openAlbum or the episode page. Those functions
 * resolve ids on the file-level lookups scope, show a toast when the lookup fails, and only then
 * run the caller's before callback and navigate. A browseId starting with "MPSP" is treated as a
 * podcast show everywhere, for both plain clicks and the menu.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.MusicRepository
import com.drameto.data.albumIdFor
import com.drameto.data.model.Song
import com.drameto.data.podcasts.LiveEpisodes
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.PodcastShow
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.releases.NewReleases
import com.drameto.desktop.account.DesktopCore
import com.drameto.desktop.play.isSpoken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Artist names inside a byline split on ", " and " & ". */
private val BETWEEN = Regex(", | & ")

// Lookups run in this scope, not in a composition's, so they outlive the composable that started them.
private val lookups = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/** Every name in a byline, trimmed, blanks dropped. */
fun artistNames(line: String): List<String> =
    line.split(BETWEEN).map { it.trim() }.filter { it.isNotEmpty() }

/** Local files have no page to open; neither do spoken clips. */
fun linkable(song: Song): Boolean =
    !isSpoken(song.videoId) &&
    !song.videoId.startsWith("local:")

/** Like [linkable], but a podcast episode's byline links too; a local file's never does. */
private fun artistLinkable(song: Song): Boolean =
    !song.videoId.startsWith("local:") &&
    (!isSpoken(song.videoId) || Podcasts.isEpisode(song.videoId))

/** Same colour at rest, the palette's ink underlined on hover. */
private fun linkStyles(color: Color) = TextLinkStyles(
    style = SpanStyle(color = color),
    hoveredStyle = SpanStyle(color = K.ink, textDecoration = TextDecoration.Underline),
)

/**
 * The small "E" box marking an explicit track, named so a screen reader says so
 * instead of reading a lone letter.
 */
@Composable
fun ExplicitBadge(color: Color, size: Dp = 14.dp) {
    // The badge keeps the colour it is given and uses it at 22% alpha for its background, so it
    // matches the text beside it.
    Box(
        modifier = Modifier.size(size)
            .clip(RoundedCornerShape(3.dp))
            .background(color.copy(alpha = 0.22f))
            .semantics { contentDescription = "Explicit" },
        contentAlignment = Alignment.Center,
    ) {
        // Letter size follows the box: at the default 14.dp it is 14 × 0.68 = 9.52.sp, and the
        // line height is set to the same value so the letter fits inside the box.
        Text("E", color = color, fontSize = (size.value * 0.68f).sp, fontWeight = FontWeight.Bold,
            lineHeight = (size.value * 0.68f).sp)
    }
}

/** The coral "LIVE" tag. */
@Composable fun LiveBadge() {
    // The fixed padding around the text sets the tag's size, unlike ExplicitBadge's fixed box.
    Text(
        "LIVE",
        modifier = Modifier
            .background(K.coral.copy(alpha = 0.18f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = K.coral, fontSize = 10.sp,
        fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp,
    )
}

/**
 * Whether an episode is live right now. When it might be, it is probed once per video id, and
 * the answer shows up in the set of live ids.
 */
@Composable fun rememberLive(episode: PodcastEpisode): Boolean {
    // Collecting the shared set as state means this composable recomposes whenever any episode's
    // live status changes.
    val ids by LiveEpisodes.ids.collectAsState()
    // Keyed on the video id, so the probe runs once per episode shown, and again only if the id
    // changes.
    LaunchedEffect(episode.videoId) {
        // A failed prepare is swallowed, so the id simply never enters the set and the episode
        // reads as not live.
        if (LiveEpisodes.mightBeLive(episode)) runCatching { LiveEpisodes.prepare(episode.videoId) }
    }
    // This is false until the probe adds the id, so callers first draw the episode as not live and
    // can change once the answer arrives.
    return episode.videoId in ids
}

/**
 * An artist byline that carries its own links: each name is the artist's page, the separators
 * between them are not.
 */
@Composable
fun ArtistLinks(
    song: Song,
    color: Color,
    fontSize: TextUnit = TextUnit.Unspecified,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    beforeOpen: () -> Unit = {},
) {
    // null counts as not explicit here, the same as false.
    if (song.isExplicit != true) {
        ArtistLinksText(song, color, fontSize, modifier, maxLines, beforeOpen)
        return
    }
    // An explicit track's line leads with [E] before the artist name.
    Row(modifier, verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The badge is drawn even when there is no artist name, so an explicit track still shows
        // its mark alone.
        ExplicitBadge(color)
        if (song.artist.isNotBlank()) {
            // weight with fill = false lets a long byline shrink and ellipsize while the badge
            // keeps its size, yet a short byline does not stretch across the row.
            ArtistLinksText(song, color, fontSize, Modifier.weight(1f, fill = false),
                maxLines, beforeOpen)
        }
    }
}

/**
 * Draws the byline itself: plain text when it cannot link, otherwise one link per name with the
 * separators left plain.
 */
@Composable private fun ArtistLinksText(
    song: Song, color: Color, fontSize: TextUnit,
    modifier: Modifier, maxLines: Int, beforeOpen: () -> Unit,
) {
    // Local files, non-episode spoken clips and blank bylines get plain ellipsized text.
    if (!artistLinkable(song) || song.artist.isBlank()) {
        Text(song.artist, modifier, color = color, fontSize = fontSize, maxLines = maxLines,
            overflow = TextOverflow.Ellipsis)
        return
    }
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val ink = K.ink
    // One AnnotatedString per artist line, not one per recomposition: build it once and keep it.
    val text = remember(song.videoId, song.artist, color, ink) {
        buildAnnotatedString {
            var at = 0
            // An episode's whole byline is one show name, so it is never split on ", " or " & ",
            // which may be part of the name.
            if (Podcasts.isEpisode(song.videoId)) {
                appendArtistName(song, at, color, scope, nav, beforeOpen, song.artist.length)
            } else {
                // For "A, B & C" the matches are ", " at 1..2 and " & " at 4..6: "A" is linked
                // from 0 to 1, ", " appended, at becomes 3; "B" from 3 to 4, " & " appended, at
                // becomes 7.
                for (m in BETWEEN.findAll(song.artist)) {
                    appendArtistName(song, at, color, scope, nav, beforeOpen, m.range.first)
                    // Separators are appended without a link annotation, so only names respond to
                    // clicks.
                    append(m.value)
                    at = m.range.last + 1
                }
                // The text after the last separator ("C" from 7 to 8 above), or the whole byline
                // when there is no separator.
                appendArtistName(song, at, color, scope, nav, beforeOpen, song.artist.length)
            }
        }
    }
    // The annotated string carries the links; color here only colours the parts without a link
    // style.
    Text(text, modifier, color = color, fontSize = fontSize, maxLines = maxLines,
        overflow = TextOverflow.Ellipsis)
}

/** The title of a song, as a link to its album. */
@Composable
fun TitleLink(
    song: Song,
    color: Color,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    beforeOpen: () -> Unit = {},
) = AlbumLink(song, song.title, color, fontSize, fontWeight, modifier, maxLines, beforeOpen)

/**
 * Any text that stands for a song's album. A podcast episode has no album, so its page opens.
 */
@Composable
fun AlbumLink(
    song: Song,
    label: String,
    color: Color,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    beforeOpen: () -> Unit = {},
) {
    // A podcast episode has no album to open; its page is the thing behind the title.
    if (label == song.title && !song.videoId.startsWith("local:")
        && Podcasts.isEpisode(song.videoId) && label.isNotBlank()) {
        // The episode check only applies when the label is the title, so other labels for an
        // episode go through the checks below instead.
        val nav = LocalNav.current
        val ink = K.ink
        val text = remember(song.videoId, label, color, ink) {
            buildAnnotatedString {
                // The episode page is opened directly by video id, with no lookup, so no toast or
                // coroutine is involved.
                withLink(LinkAnnotation.Clickable("episode", linkStyles(color)) {
                    beforeOpen()
                    nav.open(Page.Episode(song.videoId))
                }) { append(label) }
            }
        }
        Text(text, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
            maxLines = maxLines, overflow = TextOverflow.Ellipsis)
        return
    }
    // A blank label is never made clickable, since there would be nothing to click.
    if (!linkable(song) || label.isBlank()) {
        Text(label, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
            maxLines = maxLines, overflow = TextOverflow.Ellipsis)
        return
    }
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val ink = K.ink
    // One AnnotatedString per label, not one per recomposition: build it once and keep it.
    val text = remember(song.videoId, label, color, ink) {
        buildAnnotatedString {
            // The album id is resolved only on click, not while building the text.
            withLink(LinkAnnotation.Clickable("album", linkStyles(color)) {
                openAlbum(scope, nav, song, beforeOpen)
            }) { append(label) }
        }
    }
    Text(text, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
        maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

/**
 * Resolve an artist and open their page. For a podcast channel that mints an MPSP browseId, the
 * channel is a show, so the click opens Show rather than Artist.
 */
fun openArtist(
    scope: CoroutineScope, nav: Nav, song: Song, name: String, before: () -> Unit,
) {
    // The lookup runs on the shared lookups scope rather than the caller's, so a click still
    // navigates if the row leaves composition first.
    lookups.launch {
        // Any exception from the lookup is treated like a missing id.
        val id = runCatching { MusicRepository.artistIdFor(song, name) }.getOrNull()
        if (id == null) { Toasts.show("Couldn't find $name's page just now"); return@launch }
        // before runs only after a successful lookup, just ahead of navigation; a failed lookup
        // leaves the caller's state alone.
        before()
        nav.open(if (id.startsWith("MPSP")) Page.Show(id) else Page.Artist(id))
    }
}

/**
 * The same resolution as [openArtist], ending in a small menu: Open, and Follow or Unfollow.
 * A podcast channel gets the show menu instead.
 */
fun openArtistMenu(
    scope: CoroutineScope, nav: Nav, song: Song, at: Offset,
) {
    // The menu is for one name: the first artist of a split byline ("A, B & C" gives "A"), or an
    // episode's whole byline.
    val name = (if (Podcasts.isEpisode(song.videoId)) song.artist
               else song.artist.split(BETWEEN).first()).trim()
    // A blank name starts no lookup and shows no menu or toast.
    if (name.isBlank()) return
    lookups.launch {
        val id = runCatching { MusicRepository.artistIdFor(song, name) }.getOrNull()
        if (id == null) { Toasts.show("Couldn't find $name's page just now"); return@launch }
        // A podcast channel is a show, so it gets the show menu.
        if (id.startsWith("MPSP")) {
            // A show already subscribed to is reused with its stored fields; otherwise a minimal
            // show is built from the name and the song's thumbnail.
            val show = Podcasts.subscriptions.value.firstOrNull { it.browseId == id }
                ?: PodcastShow(id, name, thumbnailUrl = song.thumbnailUrl)
            openShowMenu(show, at, nav)
            return@launch
        }
        val ctx = DesktopCore.context
        // The follow state is read once when the menu is built, so the item's label and action
        // match what the user sees.
        val followed = NewReleases.followed.value.any { it.browseId == id }
        val items = buildList {
            add("Open" to { nav.open(Page.Artist(id)) })
            // Without a desktop context the menu offers only Open.
            if (ctx != null) add(
                (if (followed) "Unfollow" else "Follow") to {
                    if (followed) NewReleases.unfollow(ctx, id)
                    else NewReleases.follow(ctx, id, name, null)
                }
            )
        }
        // The menu is given no songs, only the name as its title and the built items.
        SongMenus.showList(emptyList(), at, name, items, listLinkOf(id))
    }
}

/** Resolve a song's album and open it; a toast says so when it can't be found. */
fun openAlbum(scope: CoroutineScope, nav: Nav, song: Song, before: () -> Unit) {
    lookups.launch {
        // As with artists, a thrown lookup becomes null and ends in the toast.
        val id = runCatching { MusicRepository.albumIdFor(song) }.getOrNull()
        if (id == null) { Toasts.show("Couldn't find the album of ${song.title} just now"); return@launch }
        // before runs only on success, right before the album opens.
        before()
        nav.open(Page.Album(id))
    }
}

private fun AnnotatedString.Builder.appendArtistName(
    song: Song, at: Int, color: Color, scope: CoroutineScope, nav: Nav,
    beforeOpen: () -> Unit, end: Int,
) {
    // The raw segment keeps any surrounding spaces, so the displayed byline is reproduced exactly;
    // only the lookup name is trimmed.
    val n = song.artist.substring(at, end)
    // A blank segment, such as one between two back-to-back separators, is appended without a
    // link.
    if (n.isBlank()) { append(n); return }
    // The tag includes the name, so each name in the byline has its own tag.
    withLink(LinkAnnotation.Clickable("artist:$n", linkStyles(color)) {
        openArtist(scope, nav, song, n.trim(), beforeOpen)
    }) { append(n) }
}
