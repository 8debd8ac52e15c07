/*
 * Builds and shows a "Stats for nerds" card of label/value rows. The composable reads the player's
 * stream quality, the chosen output device and the playback settings as state, and polls the
 * loudness gain because it is read as a plain value. Each recomposition passes these values to
 * nerdStatsLines, which formats them into text pairs that the card lays out as rows.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.Player
import com.drameto.desktop.play.khz
import kotlinx.coroutines.delay
import java.util.Locale

/** Label/value rows for the stats card: stream format, output device, loudness gain and skip silence. */
fun nerdStatsLines(
    quality: Player.Quality?,
    device: String?,
    gainDb: Double,
    skipSilence: Boolean,
): List<Pair<String, String>> = buildList {
    // With no quality, all format rows are left out and only Output, Loudness and Skip silence
    // appear.
    if (quality != null) {
        add("Source" to quality.source)
        add("Codec" to quality.codec)
        // Each optional field adds its row only when it is non-null, so missing values leave out
        // rows rather than showing blanks.
        quality.kbps?.let { add("Bitrate" to "$it kbps") }
        quality.bits?.let { add("Bit depth" to "$it-bit") }
        quality.rateHz?.let { add("Sample rate" to "${khz(it)} kHz") }
    }
    add("Output" to (device ?: "Windows default"))
    // Signed gain with a typographic minus; exactly zero is shown unsigned.
    String.format(Locale.ROOT, "%+.1f dB", gainDb).replace("-", "\u2212").let {
        // A value near zero still keeps its sign: -0.04 formats as "−0.0 dB", while -3.5 becomes
        // "−3.5 dB" and 2.0 becomes "+2.0 dB".
        add("Loudness" to if (gainDb == 0.0) "0.0 dB" else it)
    }
    add("Skip silence" to if (skipSilence) "On" else "Off")
}

/** Stats-for-nerds card: stream format, output device, loudness gain and skip-silence state. */
@Composable
fun NerdStatsCard() {
    val quality by Player.quality.collectAsState()
    val device by DesktopPrefs.outputDevice.collectAsState()
    val playback by AppSettings.playback.collectAsState()

    // Poll the loudness gain once a second.
    val gain = remember { mutableDoubleStateOf(Player.loudnessGainDb) }
    // The Unit key starts this loop once, and it is cancelled when the card leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            gain.doubleValue = Player.loudnessGainDb
            delay(1000)
        }
    }

    Card {
        Text("Stats for nerds", color = K.ink, fontWeight = FontWeight.Bold)
        nerdStatsLines(quality, device, gain.doubleValue, playback.skipSilence).forEach { (k, v) ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(k, color = K.ink3, fontSize = 13.sp)
                // The weighted spacer takes the free width, pushing the value to the right edge.
                Spacer(Modifier.weight(1f))
                Text(v, color = K.ink, fontSize = 13.sp)
            }
        }
    }
}
