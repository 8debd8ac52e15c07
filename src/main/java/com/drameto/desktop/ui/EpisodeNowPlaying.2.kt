/*
 * Renders a pill-shaped button that asks a remote Connect device to switch its current episode
 * between video and audio. RemoteVideoSwitch reads the remote's episode state, picks the icon and
 * label for the opposite mode, and builds the control callback; SwitchPill draws it with hover
 * feedback.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.OndemandVideo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.connect.ConnectDevice
import com.drameto.data.connect.KlangConnect

@Composable
fun RemoteVideoSwitch(remote: ConnectDevice, songId: String) {
  // With no remote state or no episode, nothing is rendered.
  val episode = remote.state?.episode ?: return
  // Offers the opposite mode of what the remote is currently playing.
  val icon = if (episode.video) Icons.Rounded.Headphones else Icons.Rounded.OndemandVideo
  val label = if (episode.video) "Switch to audio" else "Switch to video"
  // Keyed on episode, so a changed video flag rebuilds the lambda; it sends the target mode, 0f
  // (audio) while video plays and 1f otherwise.
  val toggle =
    remember(remote, episode, songId) {
      { KlangConnect.control(remote.id, "episodeVideo", value = if (episode.video) 0f else 1f, songId = songId) }
    }
  SwitchPill(icon, label, toggle)
}

@Composable
fun SwitchPill(icon: ImageVector, label: String, onClick: () -> Unit) {
  // One remembered source feeds both hoverable and clickable, so the hover state tracks the
  // pointer over the pill.
  val source = remember { MutableInteractionSource() }
  val hovered by source.collectIsHoveredAsState()
  // Shadow and the raised2 background apply only while hovered; RoundedCornerShape(50) means 50
  // percent corners, giving fully rounded ends, and padding comes last so it sits inside the
  // coloured area.
  Row(
    Modifier.then(if (hovered) Modifier.shadow(6.dp, RoundedCornerShape(50)) else Modifier)
      .clip(RoundedCornerShape(50))
      .background(if (hovered) K.raised2 else K.raised)
      .hoverable(source)
      .clickable(source, null, onClick = onClick)
      .padding(horizontal = 14.dp, vertical = 9.dp),
    Arrangement.spacedBy(8.dp),
    Alignment.CenterVertically,
  ) {
    // No content description, since the label text beside the icon already names the action.
    Icon(icon, null, Modifier.size(18.dp), tint = K.ink)
    Text(label, color = K.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
  }
}
