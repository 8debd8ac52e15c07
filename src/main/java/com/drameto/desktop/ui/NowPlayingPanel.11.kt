/*
 * Two composables draw now-playing cards, one for a radio station's details and one for a song's
 * credits, adding each row through Credit only when its value is present.
 */
package com.drameto.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight
import com.drameto.data.model.Song
import com.drameto.data.radio.Radio
import com.drameto.desktop.Player
import com.drameto.desktop.play.qualityLabel

@Composable
internal fun StationCard(s: Radio.Station) {
    Card {
        Text("Station", color = K.ink, fontWeight = FontWeight.Bold)
        Credit("Name", s.name)
        s.country?.takeIf { it.isNotBlank() }?.let { Credit("Country", it) }
        // Only the first five tags are joined, and with no tags the joined string is empty, so the
        // Tags row is left out.
        s.tags.take(5).joinToString(", ").takeIf { it.isNotBlank() }?.let { Credit("Tags", it) }
        s.details.takeIf { it.isNotBlank() }?.let { Credit("Stream", it) }
    }
}

@Composable
internal fun CreditsCard(song: Song) {
    // Collecting the quality flow as state makes this card recompose whenever Player.quality
    // changes.
    val quality by Player.quality.collectAsState()
    Card {
        Text("Credits", color = K.ink, fontWeight = FontWeight.Bold)
        Credit("Artist", song.artist)
        song.albumName?.let { Credit("Album", it) }
        // The source line shows the quality label, followed by the quality note when there is one.
        qualityLabel(quality)?.let {
            Credit("Source", it + (quality?.note?.let { n -> " \u00b7 $n" } ?: ""))
        }
    }
}
