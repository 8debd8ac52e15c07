/*
 * Builds parts of the account settings screen: the controls shown for a connected service, picked
 * by a string key, and a letter avatar. Connected branches on the key to add a Discord presence
 * switch, a Last.fm scrobbling switch or a server-change button, and always adds a Disconnect
 * button that routes to that service's sign-out call. Initial draws a filled circle whose letter
 * scales with its size.
 */
package com.drameto.desktop.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.listenbrainz.ListenBrainz
import com.drameto.data.subsonic.Subsonic
import com.drameto.desktop.DiscordPresence
import com.drameto.desktop.LastFmDesktop
import com.drameto.desktop.ui.PillButton
import com.drameto.desktop.ui.settings.KSwitch

/**
 * Accent fill behind the avatar letter.
 */
private val Coral = Color(0xFFFF6B4A)

@Composable
internal fun Connected(key: String, onChangeServer: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (key == "discord") {
            // Collecting the flow as state makes the switch redraw whenever the enabled value
            // changes, including changes made outside this screen.
            val discordOn by DiscordPresence.enabled.collectAsState()
            KSwitch(discordOn, "Show on Discord") { DiscordPresence.setEnabled(it) }
        }
        if (key == "lastfm") {
            val lastFm by LastFmDesktop.state.collectAsState()
            KSwitch(lastFm.scrobbling, "Scrobble") { LastFmDesktop.setScrobbling(it) }
        }
        if (key == "subsonic") PillButton("Change server", onChangeServer)
        PillButton("Disconnect") {
            // A key not listed here makes Disconnect do nothing.
            when (key) {
                "subsonic" -> Subsonic.disconnect()
                "spotify" -> DesktopServices.disconnectSpotify()
                "discord" -> DesktopServices.disconnectDiscord()
                "lastfm" -> LastFmDesktop.signOut()
                "listenbrainz" -> ListenBrainz.signOut()
            }
        }
    }
}

/** Circular avatar showing the upper-cased first letter of the e-mail, or "?" when it is empty. */
@Composable
internal fun Initial(email: String, size: Int) {
    Box(Modifier.size(size.dp).clip(CircleShape).background(Coral), contentAlignment = Alignment.Center) {
        // The font is 42% of the diameter, so size 40 gives 16.8sp.
        Text(email.firstOrNull()?.uppercase() ?: "?", color = Color(0xFF121212), fontSize = (size * 0.42f).sp,
            fontWeight = FontWeight.ExtraBold)
    }
}
