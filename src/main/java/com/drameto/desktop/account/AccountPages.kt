/*
 * Turns device, sync-alert and connected-service state into the rows and sentences the desktop
 * Account pages show, holding no state of its own. deviceRows orders devices and labels each with
 * ago. accountLines builds the header. youtubeCard and serviceCards read AccountStore,
 * DesktopServices, DiscordPresence, LastFm, ListenBrainz and Subsonic at call time, so each result
 * is a snapshot that has to be rebuilt when that state changes.
 */
package com.drameto.desktop.account

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.ui.graphics.vector.ImageVector
import com.drameto.data.account.AccountStore
import com.drameto.data.accountsync.SyncAlert
import com.drameto.data.lastfm.LastFm
import com.drameto.data.listenbrainz.ListenBrainz
import com.drameto.data.subsonic.Subsonic
import com.drameto.data.sync.Device
import com.drameto.desktop.DiscordPresence
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The wording and shaping the Account pages put on screen.
 */
object AccountPages {

    /** One row in the connected-devices list, in the order to show it. */
    data class DeviceRow(val id: String, val name: String, val sub: String, val current: Boolean)

    /** This device first; the rest by when they last synced, or were created if they never have. */
    fun deviceRows(devices: List<Device>, now: Long = System.currentTimeMillis()): List<DeviceRow> =
        devices.sortedWith(compareByDescending<Device> { it.current }.thenByDescending { it.lastSyncAt ?: it.createdAt })
            .map { d ->
                DeviceRow(
                    id = d.id,
                    name = d.name,
                    sub = if (d.current) "This device" else "Last used ${ago(d.lastSyncAt ?: d.createdAt, now)}",
                    current = d.current,
                )
            }

    /** This PC, or another device. */
    fun deviceIcon(row: DeviceRow): ImageVector = if (row.current) Icons.Outlined.Computer else Icons.Outlined.Devices

    /** The device's name as given. */
    fun deviceTitle(row: DeviceRow): String = row.name

    /** "This device" or when it was last used; [rows] tells a device apart from a namesake. */
    fun deviceStatus(rows: List<DeviceRow>, row: DeviceRow): String? =
        if (rows.count { it.name == row.name } > 1 && !row.current) "${row.sub} · ${row.id.take(4)}" else row.sub

    /** A human time since [at]: just now, an hour, yesterday, and so on. */
    internal fun ago(at: Long, now: Long): String {
        // Whole minutes elapsed, truncated. A timestamp in the future clamps to 0 and reads "just
        // now". For example, 90 seconds gives 1, which reads "a minute ago".
        val min = ((now - at) / 60_000).coerceAtLeast(0)
        // Branches are tried in order, so each threshold only sees values past the one before. 150
        // minutes gives 150/60 = 2, "2 hours ago". 2000 minutes reads "yesterday". 3000 gives
        // 3000/1440 = 2, "2 days ago". The hours branch starts at 120, so "1 hours ago" never
        // appears.
        return when {
            min < 1 -> "just now"
            min == 1L -> "a minute ago"
            min < 60 -> "$min minutes ago"
            min < 120 -> "an hour ago"
            min < 1440 -> "${min / 60} hours ago"
            min < 2880 -> "yesterday"
            else -> "${min / 1440} days ago"
        }
    }

    /**
     * What the Account header says, as separate lines, in order.
     * The email first, then the sync message when there is one, then the note that the
     * library is encrypted on the user's devices.
     */
    fun accountLines(email: String, alert: SyncAlert?): List<String> = listOfNotNull(
        email,
        alert?.let(DesktopAccountSync::alertText),
        "Encrypted on your devices. Klang's server keeps your library safe but can't read it.",
    )

    /** Signs ListenBrainz in with a user token; false when the token doesn't work. */
    suspend fun listenBrainzToken(token: String): Boolean = ListenBrainz.signIn(token.trim()).isSuccess

    /** The YouTube Music card: signed in or not, the line over it, and the actions offered when signed in. */
    data class YouTubeCard(val signedIn: Boolean, val line: String, val rows: List<String>) {
        /** The service's name as the page says it. */
        val service: String get() = "YouTube Music"

        /** Playlists can only be brought over from a signed-in account. */
        val available: Boolean get() = signedIn
    }

    /**
     * Reads AccountStore's current values once per call.
     */
    fun youtubeCard(): YouTubeCard {
        val signedIn = AccountStore.signedIn.value
        // A blank email is treated like a missing one, so the line falls back to plain "Signed
        // in".
        val email = AccountStore.account.value?.email?.takeIf { it.isNotBlank() }
        val line = when {
            !signedIn -> "Sign in to YouTube Music on your phone. It comes here by itself."
            email != null -> "Signed in as $email"
            else -> "Signed in"
        }
        // The actions are offered only when signed in; a signed-out card has none.
        val rows = if (signedIn) listOf("Bring likes and playlists into Library", "Sign out of YouTube Music") else emptyList()
        return YouTubeCard(signedIn, line, rows)
    }

    /** One service as the card shows it: a one-letter tile, the line to show, connected or not. */
    data class ServiceCard(val key: String, val name: String, val letter: String, val tile: Long, val line: String, val connected: Boolean)

    /**
     * Every other service the app connects to, with the line to show under each: what a
     * connected one does, or how to connect an unconnected one.
     */
    fun serviceCards(): List<ServiceCard> {
        /**
         * Spotify counts as connected whenever the value is non-null; its contents are never read.
         */
        val spotify = DesktopServices.spotify.value.value != null
        /**
         * Discord counts as connected while the presence is on with an application id to speak as.
         */
        val discordOn = DiscordPresence.enabled.value && DiscordPresence.appId() != null
        val discordAccount = DesktopServices.discord.value.value as? JsonObject
        /**
         * A non-blank "name" wins; otherwise "username" is used. If neither is a primitive, the
         * name is null and the status line gets no suffix.
         */
        val discordName = discordAccount?.let {
            (it["name"] as? JsonPrimitive)?.content?.takeIf(String::isNotBlank)
                ?: (it["username"] as? JsonPrimitive)?.content
        }
        /**
         * These are read once here, and each one's nullness decides its card's connected flag and
         * wording.
         */
        val lastFm = LastFm.account.value?.user
        val lbUser = ListenBrainz.account.value?.user
        val server = Subsonic.server.value

        /**
         * The cards always come in this fixed order, and each key is the string that identifies
         * the card's service.
         */
        return listOf(
            ServiceCard(
                "spotify", "Spotify", "S", 0xFF3BD47AL,
                if (spotify) "Connected · Canvas, song radio and playlist import"
                else "Connect Spotify on your phone. It comes here by itself.",
                spotify,
            ),
            ServiceCard(
                "discord", "Discord", "D", 0xFF8C9EFFL,
                if (discordOn) "Shows what you play as your status" + (discordName?.let { " · $it" } ?: "") +
                    (if (DiscordPresence.status.value == DiscordPresence.Status.NotRunning) " · waiting for the Discord app" else "")
                else "Shows what you play as your status, through the Discord app",
                discordOn,
            ),
            ServiceCard(
                "lastfm", "Last.fm", "L", 0xFFE5484DL,
                if (lastFm != null) "Scrobbling as $lastFm" else "Not connected",
                lastFm != null,
            ),
            ServiceCard(
                "listenbrainz", "ListenBrainz", "B", 0xFFF5A65BL,
                if (lbUser != null) "Scrobbling as $lbUser" else "Not connected · open-source scrobbling",
                lbUser != null,
            ),
            ServiceCard(
                "subsonic", "Your music server", "N", 0xFFB3B3B3L,
                if (server != null) "${server.user} at ${server.url.removePrefix("https://").removePrefix("http://")}" else "Subsonic or Navidrome · not set up",
                server != null,
            ),
        )
    }
}
