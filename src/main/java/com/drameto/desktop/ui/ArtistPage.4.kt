/*
 * Renders two parts of an artist view: a card for the songs liked from that artist, and a tile for
 * one of their albums. Each keeps a remembered interaction source whose hover state drives a
 * background highlight. Clicking the liked card passes the whole song list to Player. Clicking an
 * album tile writes the album's name into libState and switches nav to ALBUMS.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.model.Song
import com.drameto.desktop.Cover
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext

// Card that plays all of the artist's liked songs when clicked.
@Composable
fun LikedByArtist(songs: List<Song>, name: String, picture: String?) {
    // remember keeps one interaction source across recompositions; without it, hoverable would
    // attach to a new source each time and the hover state would keep resetting.
    val interaction = remember { MutableInteractionSource() }
    // Reading hovered through a delegate makes the card recompose when the pointer enters or
    // leaves, which swaps the background.
    val hovered by interaction.collectIsHoveredAsState()
    Column(Modifier.padding(start = 24.dp, end = 24.dp, top = 24.dp)) {
        Text("Liked songs", color = K.ink, fontSize = 22.sp,
             fontWeight = FontWeight.ExtraBold,
             modifier = Modifier.padding(bottom = 10.dp))
        // Clip comes before background so the highlight has rounded corners, and padding comes
        // last so the padded area still highlights and takes clicks.
        Row(
            Modifier.clip(RoundedCornerShape(6.dp))
                .background(if (hovered) K.hover else Transparent)
                .hoverable(interaction)
                .clickable {
                    // Index 0 starts playback at the first song in the given order. The play
                    // context carries the fixed label "Liked songs" and the id "liked" of kind
                    // LIBRARY, and is the same whichever artist is shown.
                    Player.playAll(songs, 0,
                        PlayContext("Liked songs", "liked", PlayContext.Kind.LIBRARY))
                }
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box {
                Cover(picture, 64.dp, CircleShape)
                // The coral heart badge sits on the bottom-end corner of the 64dp round cover and
                // overlaps it.
                Box(Modifier.align(Alignment.BottomEnd).size(24.dp).clip(CircleShape)
                    .background(K.coral),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.Favorite, contentDescription = null,
                         modifier = Modifier.size(14.dp), tint = K.onCoral)
                }
            }
            Column {
                // Chooses singular or plural: a size of 1 gives "1 song", 0 gives "0 songs" and 12
                // gives "12 songs".
                Text("You've liked ${ if (songs.size == 1) "1 song" else "${songs.size} songs"}",
                    color = K.ink, fontWeight = FontWeight.Bold)
                Text("By $name", color = K.ink3, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun AlbumRow(album: Album, tint: Color) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Column(
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (hovered) K.hover else Color.Transparent)
            .hoverable(interaction)
            .clickable { libState.selectedAlbum = album.name; libState.nav = Nav.ALBUMS }
            .padding(8.dp),
    ) {
        Box {
            Cover(album.artUrl, 148.dp, RoundedCornerShape(10.dp), tint)
            // The play badge is composed only while the tile is hovered, and a click on it falls
            // through to the tile's own click handler.
            if (hovered) {
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp)
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(K.green),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.PlayArrow, contentDescription = "Play",
                        modifier = Modifier.size(20.dp), tint = K.onGreen)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // One line with an ellipsis keeps long album names from making one tile taller than the
        // others.
        Text(album.name, color = K.ink, fontSize = 14.sp,
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(3.dp))
        Text("Album · ${album.count} songs", color = K.ink3, fontSize = 12.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
