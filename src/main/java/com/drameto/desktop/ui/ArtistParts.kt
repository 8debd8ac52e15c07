/*
 * The pieces of the artist page that sit around its song list: the hero with play, shuffle and
 * follow, the slim bar tinted from the artist picture, one song row with its select toggle, the
 * card of songs you liked by the artist, a row of release tiles with the artist's follow entry in
 * each tile's menu, and the show-all link under a discography shelf.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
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
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.drameto.data.model.ShelfItem
import com.drameto.data.model.Song
import com.drameto.data.releases.NewReleases
import com.drameto.desktop.Cover
import com.drameto.desktop.Player
import com.drameto.desktop.account.DesktopCore
import com.drameto.desktop.play.PlayContext

/** What a release tile's menu knows of the artist page it sits on. */
data class EntityMenuCtx(val followed: Boolean)

/** Follows or unfollows the artist of [ctx]; does nothing without a core context. */
private fun setFollowed(ctx: PlayContext, picture: String?, on: Boolean) {
    val context = DesktopCore.context ?: return
    val id = ctx.browseId ?: return
    if (on) {
        NewReleases.follow(context, id, ctx.name, picture)
        Toasts.show("Following ${ctx.name}. New releases show on Home.")
    } else {
        NewReleases.unfollow(context, id)
        Toasts.show("Unfollowed ${ctx.name}")
    }
}

/**
 * The top of the artist page: picture, the signature or the name, the listener line, then play,
 * shuffle and follow, which go through [model]: play queues the artist's whole catalogue.
 */
@Composable
fun ArtistHero(state: ArtistState, name: String, model: ArtistModel, playContext: PlayContext) {
    val followed by NewReleases.followed.collectAsState()
    val isFollowed = followed.any { it.browseId == playContext.browseId }
    Box(Modifier.fillMaxWidth().height(320.dp).background(K.raised2)) {
        state.picture?.let { url ->
            AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Transparent over the top third, then the panel colour, so the text stays readable.
        Box(Modifier.fillMaxSize().background(
            Brush.verticalGradient(0.30f to Color.Transparent, 1f to K.panel.copy(alpha = 0.9f))))
        Column(Modifier.align(Alignment.BottomStart).padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Verified, null, Modifier.size(18.dp), tint = Color(0xFF3D91F4))
                Text("Artist", color = K.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            val ink = rememberSignatureInk(state.signature)
            if (ink != null) {
                Image(ink, "$name's signature", Modifier.height(96.dp).widthIn(max = 480.dp),
                    alignment = Alignment.CenterStart, contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(K.ink))
            } else {
                Text(name, color = K.ink, fontSize = 64.sp, fontWeight = FontWeight.ExtraBold,
                    lineHeight = 64.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            state.sub?.let { Text(it, color = K.ink2, fontSize = 14.sp) }
            state.error?.let { Text(it, color = K.ink2, fontSize = 14.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                PlayDisc(52.dp, "Play $name") { model.play(0) }
                Glyph(Icons.Rounded.Shuffle, "Shuffle $name", size = 24.dp, box = 40.dp) { model.play(0, shuffle = true) }
                PillButton(if (isFollowed) "Following" else "Follow") { model.followed = !isFollowed }
            }
        }
    }
}

/** A slim bar with the artist's round picture and name over [wash]; no picture, no wash. */
@Composable
fun CompactArtistBar(name: String, coverUrl: String?, wash: Color) {
    Row(
        Modifier.fillMaxWidth().height(56.dp)
            .background(if (coverUrl != null) wash else K.panel).padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (coverUrl != null) Cover(coverUrl, 32.dp, CircleShape)
        Text(name, color = K.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * One song of the artist's list: the select box, cover, title, its album (or its byline when it
 * has no album), length and menu. A click on the row plays the song as part of [ctx].
 */
@Composable
fun ArtistSongRow(song: Song, name: String, selected: Boolean, onToggle: () -> Unit, ctx: PlayContext) {
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(K.row)
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) K.divider else if (hovered) K.hover else Color.Transparent)
            .hoverable(hover)
            .clickable { Player.playAll(listOf(song), 0, ctx) }
            .onRightClick { at -> SongMenus.show(listOf(song), at) }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Glyph(
            if (selected) Icons.Rounded.CheckBox else Icons.Rounded.CheckBoxOutlineBlank,
            if (selected) "Deselect" else "Select", active = selected, size = 18.dp, onClick = onToggle,
        )
        Cover(song.thumbnailUrl, 40.dp, RoundedCornerShape(4.dp))
        Column(Modifier.weight(1.5f)) {
            Text(song.title, color = K.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The byline is shown when the song credits more than this artist.
            if (!song.artist.equals(name, true)) ArtistLinks(song, K.ink3, 13.sp)
        }
        Box(Modifier.weight(1f)) { AlbumLink(song, song.albumName ?: "", K.ink3, 13.sp) }
        Text(song.durationText ?: "", Modifier.width(52.dp), color = K.ink3, fontSize = 13.sp)
        Box(Modifier.width(36.dp)) { if (hovered) SongMenuButton(listOf(song)) }
    }
}

/** The card of the songs you liked by [name]; a click plays them. Nothing when there are none. */
@Composable
fun TheirSongsCard(name: String, songs: List<Song>, ctx: PlayContext) {
    if (songs.isEmpty()) return
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(K.corner))
            .background(if (hovered) K.raised2 else K.raised).hoverable(hover)
            .clickable { Player.playAll(songs, 0, ctx) }.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(Modifier.size(64.dp).clip(CircleShape).background(K.coral), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.Favorite, null, Modifier.size(28.dp), tint = K.onCoral)
        }
        Column(Modifier.weight(1f)) {
            Text("You've liked ${if (songs.size == 1) "1 song" else "${songs.size} songs"}",
                color = K.ink, fontWeight = FontWeight.Bold)
            Text("By $name", color = K.ink3, fontSize = 13.sp)
        }
    }
}

/**
 * A row of release tiles (the page passes four at a time). With [entityCtx] each tile's menu also
 * follows or unfollows the artist of [ctx].
 */
@Composable
fun AlbumRow(row: List<ShelfItem>, name: String, ctx: PlayContext, entityCtx: EntityMenuCtx? = null) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        row.forEach { item ->
            val card = cardOf(item)
            val menu = buildList {
                add("Open" to card.onOpen)
                card.onPlay?.let { add("Play" to it) }
                if (entityCtx != null) add(
                    (if (entityCtx.followed) "Unfollow $name" else "Follow $name") to
                        { setFollowed(ctx, null, !entityCtx.followed) })
            }
            CardTile(card.copy(menu = menu))
        }
    }
}

/** The latest-release card of an artist page, or nothing when the artist has no dated release. */
@Composable
fun LatestReleaseCard(latest: LatestRelease?, ctx: PlayContext) {
    if (latest != null) LatestReleaseCard(latest)
}

/** "Show all" under a shelf. */
@Composable
fun ShowAllLink(onClick: () -> Unit) {
    Text("Show all", color = K.ink2, fontSize = 14.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clickableNoRipple(onClick))
}
