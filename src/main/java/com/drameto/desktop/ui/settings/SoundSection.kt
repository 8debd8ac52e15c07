/*
 * Builds the Sound settings section and its equalizer dialog on top of shared settings flows. Each
 * control reads a flow from AppSettings, DesktopPrefs or Outputs through collectAsState and writes
 * back through that store's update or set call, so a change appears by recomposition rather than
 * through local state. The only local state is the flag that opens the equalizer dialog. The
 * dialog lays the band sliders side by side and turns each one upright with a rotating layout
 * modifier. It also offers presets and bass, treble and balance sliders, and every slider snaps
 * its value before storing it.
 */
package com.drameto.desktop.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.AudioQuality
import com.drameto.data.settings.EQ_BANDS_HZ
import com.drameto.data.settings.EqPreset
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.Player
import com.drameto.desktop.play.Outputs
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.KlangDialog
import com.drameto.desktop.ui.LocalNav
import com.drameto.desktop.ui.Page
import com.drameto.desktop.ui.TextButton
import com.drameto.desktop.ui.clickable
import com.drameto.desktop.ui.handCursor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Label shown for the null output entry, which stands for the system default device.
 */
const val WINDOWS_DEFAULT = "Windows default"

/**
 * The when is exhaustive over AudioQuality, so a new level will not compile until it gets a label
 * here; the streaming and download rows share it.
 */
fun qualityChoice(q: AudioQuality): String = when (q) {
    AudioQuality.LOW -> "Low · about 64 kbps"
    AudioQuality.NORMAL -> "Normal · about 128 kbps"
    AudioQuality.HIGH -> "High · Opus up to 160 kbps"
    AudioQuality.MAX -> "Lossless · from your audio sources"
}

@Composable
fun SoundSection() {
    val playback by AppSettings.playback.collectAsState()
    val losslessAll by DesktopPrefs.losslessAtOtherLevels.collectAsState()
    val device by DesktopPrefs.outputDevice.collectAsState()
    val devices by Outputs.devices.collectAsState()
    val nav = LocalNav.current
    // Whether the equalizer dialog is open lives in remember, so it starts closed again whenever
    // this section leaves composition and returns.
    var equalizer by remember { mutableStateOf(false) }

    // Make sure the output list is fresh whenever the Sound tab is shown.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { Outputs.refresh() } }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SettingsCard {
            // Only wifiQuality changes; copy keeps every other playback field as stored.
            ValueRow(
                title = "Streaming quality",
                subtitle = null,
                value = playback.wifiQuality,
                options = AudioQuality.entries,
                label = ::qualityChoice,
                first = true,
            ) { q -> AppSettings.updatePlayback { it.copy(wifiQuality = q) } }
            ButtonRow(
                title = "Audio sources",
                subtitle = "Where lossless and better copies come from",
                button = "Choose",
            ) { nav.open(Page.Settings(SettingsSection.AUDIO_SOURCES)) }
            // Unlike the rows around it, this switch is stored in DesktopPrefs rather than
            // AppSettings.
            SwitchRow(
                title = "Lossless at other quality levels",
                subtitle = "Let your audio sources upgrade songs at Low, Normal and High too",
                checked = losslessAll,
            ) { DesktopPrefs.setLosslessAtOtherLevels(it) }
            val library by AppSettings.library.collectAsState()
            ValueRow(
                title = "Download quality",
                subtitle = "For songs you keep on this PC",
                value = library.downloadQuality,
                options = AudioQuality.entries,
                label = ::qualityChoice,
            ) { q -> AppSettings.updateLibrary { it.copy(downloadQuality = q) } }
            SwitchRow(
                title = "Loudness normalization",
                subtitle = "Bring every song to the same level, by YouTube's loudness figure",
                checked = playback.loudnessNormalization,
            ) { on -> AppSettings.updatePlayback { it.copy(loudnessNormalization = on) } }
            ButtonRow(
                title = "Equalizer",
                subtitle = "Fifteen bands, presets, bass, treble and balance",
                button = "Open",
            ) { equalizer = true }
            // First entry is the system default (null). A picked device that
            // is no longer present stays in the list.
            val names: List<String?> = listOf(null) + devices.map { it.name } +
                listOfNotNull(device?.takeIf { d -> devices.none { it.name == d } })
            // The value is a device name or null, and picking the first entry passes null to
            // Player.setOutput; with devices A and B and a saved C the list is null, A, B, C, so C
            // still shows as selected while absent.
            ValueRow(
                title = "Output device",
                subtitle = null,
                value = device,
                options = names,
                label = { it ?: WINDOWS_DEFAULT },
            ) { Player.setOutput(it) }
        }
    }

    // Placed outside the Column so it takes no part in the card layout; the close callback sets
    // the flag back to false, which removes the dialog.
    if (equalizer) EqualizerDialog { equalizer = false }
}

/**
 * The equalizer dialog: on and off, presets, one vertical slider per band,
 * bass, treble and balance.
 */
@Composable
fun EqualizerDialog(onClose: () -> Unit) {
    // Every control below writes through AppSettings.updateEqualizer and reads back from this
    // value, so the dialog always shows the stored state rather than a local copy.
    val eq by AppSettings.equalizer.collectAsState()
    KlangDialog(
        onDismiss = onClose,
        confirm = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text("Equalizer") },
        body = {
            Column(
                modifier = Modifier.widthIn(min = 640.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                SettingsCard {
                    SwitchRow(
                        title = "Equalizer",
                        subtitle = "Fifteen bands from 25 Hz to 16 kHz, with the phone's presets",
                        checked = eq.enabled,
                        first = true,
                    ) { on -> AppSettings.updateEqualizer { it.copy(enabled = on) } }
                }

                // Presets; picking one also turns the equalizer on.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (p in EqPreset.entries) {
                        // A preset is highlighted only when the stored band list equals its list
                        // exactly, so moving any band off the preset's value clears the highlight.
                        val on = eq.bands == p.bands
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (on) K.ink else K.raised2)
                                .clickable { AppSettings.updateEqualizer { it.copy(enabled = true, bands = p.bands) } }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        ) { Text(p.label, color = if (on) K.panel else K.ink, fontSize = 13.sp) }
                    }
                }

                // One vertical slider per band, its value shown above and
                // its frequency below.
                Row(
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // One column per entry in EQ_BANDS_HZ; the index i ties each column to the
                    // same index in eq.bands.
                    EQ_BANDS_HZ.forEachIndexed { i, hz ->
                        Column(
                            modifier = Modifier.weight(1f).fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // getOrElse shows 0 for a band missing from the stored list; "%+.0f"
                            // always prints a sign and rounds half-up, so 3.5 reads "+4" and 0
                            // reads "+0".
                            Text(
                                "%+.0f".format(eq.bands.getOrElse(i) { 0f }),
                                color = K.ink3,
                                fontSize = 11.sp,
                            )
                            // weight(1f) gives this box whatever height the two labels leave of
                            // the 200 dp row, and that height becomes the slider's length once it
                            // is turned upright.
                            Box(
                                modifier = Modifier.weight(1f).fillMaxWidth(),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Because vertical() swaps the constraints, the fillMaxWidth that
                                // follows it stretches the slider along the box's height, and the
                                // column's width becomes its thickness.
                                Slider(
                                    value = eq.bands.getOrElse(i) { 0f },
                                    onValueChange = { v ->
                                        AppSettings.updateEqualizer { s ->
                                            val list = s.bands.toMutableList()
                                            // Round to the half-dB
                                            // detents as you drag.
                                            list[i] = (v * 2).toInt() / 2f
                                            // toInt truncates toward zero, so the half-dB step
                                            // keeps 3.7 as 3.5 and -3.7 as -3.5; moving any band
                                            // also switches the equalizer on.
                                            s.copy(enabled = true, bands = list)
                                        }
                                    },
                                    // Rotated so it reads bottom-to-top
                                    // (-12 dB at the bottom, +12 dB at the top).
                                    modifier = Modifier.vertical().fillMaxWidth().handCursor(),
                                    valueRange = -12f..12f,
                                    colors = sliderColors(),
                                )
                            }
                            Text(
                                bandLabel(hz),
                                color = K.ink2,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }

                // Bass, treble and balance.
                LabelledSlider("Bass", eq.bassDb, -12f..12f, "%+.1f dB") {
                    // Bass and treble go through LabelledSlider, so they move in tenths of a dB
                    // within ±12.
                    AppSettings.updateEqualizer { s -> s.copy(bassDb = it) }
                }
                LabelledSlider("Treble", eq.trebleDb, -12f..12f, "%+.1f dB") {
                    AppSettings.updateEqualizer { s -> s.copy(trebleDb = it) }
                }
                // Balance shares the tenth step, so although it shows two decimals it moves by
                // 0.1: dragging to 0.47 stores 0.4, which reads "+0.40".
                LabelledSlider("Balance", eq.balance, -1f..1f, "%+.2f") {
                    AppSettings.updateEqualizer { s -> s.copy(balance = it) }
                }
            }
        },
        containerColor = K.menu,
    )
}

/** A compact kHz/Hz label for a band's centre frequency. */
private fun bandLabel(hz: Float): String =
    if (hz >= 1000f) "${(hz / 1000).let { if (it % 1f == 0f) it.toInt().toString() else "%.1f".format(it) }}k"
    else hz.toInt().toString()

/**
 * One colour set shared by the band sliders and the labelled sliders, so both kinds look alike.
 */
@Composable
private fun sliderColors() = SliderDefaults.colors(
    thumbColor = K.ink,
    activeTrackColor = K.coral,
    inactiveTrackColor = K.track,
)

/** A label, a slider and its current value – one EQ dimension. */
@Composable
private fun LabelledSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    format: String,
    onChange: (Float) -> Unit,
) {
    // The label is fixed at 100 dp and the value at 80 dp, which leaves the same width for each
    // slider, so the bass, treble and balance sliders line up.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = K.ink, fontSize = 14.sp, modifier = Modifier.width(100.dp))
        // onValueChange truncates toward zero to a tenth before calling onChange: 0.37 becomes 0.3
        // and -0.37 becomes -0.3.
        Slider(
            value = value,
            // Rounded down to a tenth.
            onValueChange = { onChange((it * 10).toInt() / 10f) },
            valueRange = range,
            colors = sliderColors(),
            modifier = Modifier.weight(1f).handCursor(),
        )
        // Shows the value passed in, which is the stored one, through the caller's pattern; "%+.1f
        // dB" turns 2.3 into "+2.3 dB".
        Text(format.format(value), color = K.ink2, fontSize = 13.sp, modifier = Modifier.width(80.dp).padding(start = 8.dp))
    }
}

/** Rotates a slider to read bottom-to-top instead of left-to-right. */
private fun Modifier.vertical(): Modifier = graphicsLayer {
    // A 270-degree turn about the top-left corner makes the slider's start end point downward.
    rotationZ = 270f
    // The pivot is the top-left corner, so the content must be shifted left by its own width
    // before rotating for it to land inside the reported box.
    transformOrigin = TransformOrigin(0f, 0f)
}.layout { measurable, constraints ->
    // Measure with width and height swapped, then report the swapped size
    // so the parent lays out the rotated footprint.
    val placeable = measurable.measure(
        Constraints(
            minWidth = constraints.minHeight,
            maxWidth = constraints.maxHeight,
            minHeight = constraints.minWidth,
            maxHeight = constraints.maxWidth,
        )
    )
    // The reported size is the measured size turned sideways: a slider measured 180 long and 48
    // thick takes 48 wide by 180 tall in its parent.
    layout(placeable.height, placeable.width) {
        // With the content spanning x from -width to 0, the rotation maps (-width, 0) to (0,
        // width) and (0, 0) to (0, 0), so the start, -12 dB, sits at the bottom and the end, +12
        // dB, at the top.
        placeable.place(-placeable.width, 0)
    }
}
