/*
 * Shows the playback settings as two cards of switches and value pickers, all read from one
 * snapshot of AppSettings.playback. Each control except Autoplay writes back through
 * AppSettings.updatePlayback by copying the current value with one field changed. A new value then
 * recomposes the section.
 */
package com.drameto.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.Recommender
import com.drameto.desktop.play.DesktopAutoplay

// The desktop control panel for the playback settings.
@Composable
fun PlaybackSection() {
    // Collecting the playback state means every settings update re-runs this function with a fresh
    // p, so the rows below always show the stored values.
    val p by AppSettings.playback.collectAsState()
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsCard {
            // The lambda gets the current settings and changes only automix, so the other fields
            // keep their values.
            SwitchRow("Automix", "Blends one song into the next, like a DJ", p.automix, featured = true, onChange = { on ->
                AppSettings.updatePlayback { it.copy(automix = on) }
            })
            // Crossfade is hidden while Automix is on, but the stored crossfadeSeconds is kept and
            // shows again when Automix is turned off.
            if (!p.automix) {
                // Choices are 0, 3, 6 and 10 seconds; the label turns 0 into "Off" and 6 into "6
                // s".
                ValueRow(
                    "Crossfade", "Overlap the end of a song with the start of the next",
                    value = p.crossfadeSeconds,
                    options = listOf(0, 3, 6, 10),
                    label = { if (it == 0) "Off" else "$it s" },
                ) { secs -> AppSettings.updatePlayback { it.copy(crossfadeSeconds = secs) } }
            }
            SwitchRow("Skip silence", "Jump over long silences inside and between songs", p.skipSilence, onChange = { on ->
                AppSettings.updatePlayback { it.copy(skipSilence = on) }
            })
            SwitchRow("Preload upcoming songs", "Find the next song ahead, so it starts at once", p.preloadUpcoming, onChange = { on ->
                AppSettings.updatePlayback { it.copy(preloadUpcoming = on) }
            })
        }

        Caption("When your queue ends")
        SettingsCard {
            // This switch writes through DesktopAutoplay.setOn instead of updatePlayback, yet it
            // shows p.autoplay, so it moves only when p.autoplay changes.
            SwitchRow("Autoplay", "Keep going with similar songs", p.autoplay, featured = true, onChange = { on ->
                DesktopAutoplay.setOn(on)
            })
            // Recommender.entries lists every Recommender constant in declaration order, each
            // shown by its label, with no subtitle.
            ValueRow("Recommendations", null, value = p.recommender, options = Recommender.entries, label = { it.label }) { r ->
                AppSettings.updatePlayback { it.copy(recommender = r) }
            }
            SwitchRow(
                "Songs, not music videos",
                "Music videos play as their song when YouTube Music has one, and the song takes the video's place in Liked and your playlists",
                p.songsOnly,
                onChange = { on -> AppSettings.updatePlayback { it.copy(songsOnly = on) } },
            )
            SwitchRow("Smart shuffle", "Shuffle mixes in songs like the list's, one every four", p.smartShuffle, onChange = { on ->
                AppSettings.updatePlayback { it.copy(smartShuffle = on) }
            })
            SwitchRow("Don't repeat songs in this session", "Autoplay leaves out everything played since Klang started", p.noRepeatInSession, onChange = { on ->
                AppSettings.updatePlayback { it.copy(noRepeatInSession = on) }
            })
            SwitchRow("SponsorBlock", "Skip the non-music parts of music videos", p.sponsorBlock, onChange = { on ->
                AppSettings.updatePlayback { it.copy(sponsorBlock = on) }
            })
        }
    }
}
