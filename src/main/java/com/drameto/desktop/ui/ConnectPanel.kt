/*
 * Builds the desktop side panel for choosing which device plays. It observes KlangConnect's device
 * list, link status and remote playback as state and passes them through pickerLayout into a
 * stateless panel body. The stateful ConnectPanel collects those flows, so any emission recomposes
 * the panel. The stateless overload only renders a PickerLayout and reports picks, volume drags
 * and Bluetooth presses through callbacks, so commands are sent only from the lambdas the stateful
 * wrapper supplies. Inside it, Card shows the controlled device, Line draws every row, and a
 * pinned button opens the system Bluetooth settings.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeDown
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Bluetooth
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.data.connect.ConnectDevice
import com.drameto.data.connect.KlangConnect
import com.drameto.data.connect.LinkStatus
import com.drameto.data.connect.PickerLayout
import com.drameto.data.connect.pickerLayout
import com.drameto.desktop.DesktopPrefs
import com.drameto.desktop.SidePanel

import java.awt.Desktop
import java.net.URI

/** Opens the Klang Connect side panel, or closes it when it is already open. */
internal fun toggleConnectPanel() {
    // Toggling reads the current panel value, so two calls in a row end with the panel closed. If
    // a different side panel is open, the first call replaces it with Connect rather than closing
    // it.
    if (DesktopPrefs.panel.value == SidePanel.CONNECT) DesktopPrefs.closePanel() else DesktopPrefs.setPanel(SidePanel.CONNECT)
}

/** Opens Windows' Bluetooth settings. */
internal fun openBluetoothSettings() {
    val uri = URI("ms-settings:bluetooth")
    // runCatching turns any exception from browse into a failure, such as an unsupported desktop
    // action or an unhandled URI scheme, so the fallback below runs instead of the error escaping.
    val opened = runCatching { Desktop.getDesktop().browse(uri) }.isSuccess
    // The empty string fills start's window-title argument, so the settings URI is taken as the
    // thing to open. A failure here is swallowed too, leaving nothing opened and no error shown.
    if (!opened) runCatching { ProcessBuilder("cmd", "/c", "start", "", "ms-settings:bluetooth").start() }
}

/**
 * Wires the stateless panel to KlangConnect: each collected flow recomposes this wrapper when it
 * changes, and the layout is recomputed from the current devices and the device playing elsewhere
 * on every recomposition. A pick calls playOn with the device id, and a volume change is sent as a
 * control command named volume carrying the slider value; each device gets DeviceMenu.
 */
@Composable
internal fun ConnectPanel() {
    val devices by KlangConnect.devices.collectAsState()
    val status by KlangConnect.status.collectAsState()
    val elsewhere by KlangConnect.playingElsewhere.collectAsState()

    ConnectPanel(
        layout = pickerLayout(devices, elsewhere),
        status = status,
        // Pulling means taking playback over from a device that has it.
        pullable = elsewhere != null,
        onPick = { KlangConnect.playOn(it.id) },
        onVolume = { device, v -> KlangConnect.control(device.id, "volume", value = v) },
        onBluetooth = ::openBluetoothSettings,
        menu = { DeviceMenu(it) },
    )
}

/**
 * Stateless body of the panel. [menu] lets the caller attach per-device
 * actions to a row's trailing edge and to the card.
 */
@Composable
internal fun ConnectPanel(
    layout: PickerLayout,
    status: LinkStatus,
    pullable: Boolean,
    onPick: (ConnectDevice) -> Unit,
    onVolume: (ConnectDevice, Float) -> Unit,
    onBluetooth: () -> Unit,
    menu: @Composable (ConnectDevice) -> Unit = {},
) {
    // The outer column splits the height between the weighted scroll area, which takes all
    // remaining space, and the Bluetooth row, which keeps its natural height.
    Column(Modifier.fillMaxSize()) {
        PanelHeader("Klang Connect")

        // Everything above Bluetooth scrolls as one; Bluetooth stays pinned
        // below, always in reach.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 8.dp),
        ) {
            // The link is down or refused: say so above whatever rows there are.
            when (status) {
                // This notice row is not clickable, and it is dimmed because it is disabled and
                // has a subtitle. The rows below are still drawn from layout whatever the status
                // is.
                LinkStatus.Unavailable, LinkStatus.Refused ->
                    Line(null, "Klang Connect is unavailable right now",
                        "Your devices will show here again when it's back.", enabled = false) { }
                else -> Unit
            }

            // A null card skips the centrepiece; when present, it comes before every row.
            layout.card?.let { card ->
                Card(card, onVolume, menu)
            }

            // This device; selectable only while there is playback to pull back.
            layout.here?.let { here ->
                Line(kindIcon(here.kind), "This PC", null, enabled = pullable) { onPick(here) }
            }

            // A reachable device is enabled only when busy is null. A non-null busy string
            // replaces the Ready subtitle, and because the row is then disabled with a subtitle,
            // it is dimmed by default.
            for (device in layout.reachable) {
                // key ties each row's composition to the device id, so state remembered inside a
                // row follows its device when the list reorders or shrinks, rather than staying at
                // its position.
                key(device.id) {
                    Line(
                        icon = kindIcon(device.kind),
                        title = device.name,
                        sub = device.busy ?: "Ready",
                        enabled = device.busy == null,
                        trailing = { menu(device) },
                        onClick = { onPick(device) },
                    )
                }
            }

            // Devices that aren't open right now: listed with low emphasis and
            // not selectable, inside the same scroll.
            if (layout.notOpen.isNotEmpty()) {
                // This header is drawn only when at least one device is not open, so an empty list
                // leaves no stray heading.
                Text(
                    "Not open right now",
                    Modifier.padding(start = 8.dp, top = 16.dp, bottom = 4.dp),
                    color = K.ink2,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                for (device in layout.notOpen) {
                    key(device.id) {
                        // These rows are disabled and have an empty click handler, so they never
                        // reach onPick. With dim forced to false, the title and icon keep the
                        // normal ink colour, and the trailing menu slot is still composed for each
                        // device.
                        Line(
                            icon = kindIcon(device.kind),
                            title = device.name,
                            sub = null,
                            enabled = false,
                            dim = false,
                            trailing = { menu(device) },
                            onClick = { },
                        )
                    }
                }
            }
        }

        // This row sits outside the scrolling column, so it stays at the bottom however long the
        // lists grow. The outer padding leaves a 12 dp margin, and clip comes before background so
        // the fill takes the rounded shape.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .clip(RoundedCornerShape(K.corner))
                .background(K.raised2)
                .clickable { onBluetooth() }
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description because the text beside it already names the action.
            Icon(Icons.Rounded.Bluetooth, contentDescription = null, Modifier.size(20.dp), tint = K.ink)
            Text("Find Bluetooth devices", color = K.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** The controlled device as the screen's centrepiece — name, kind, what's on. */
@Composable
private fun Card(
    d: ConnectDevice,
    onVolume: (ConnectDevice, Float) -> Unit,
    menu: @Composable (ConnectDevice) -> Unit,
) {
    // The modifier order gives a 6 dp vertical gap outside the rounded fill and 16 dp of space
    // inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(K.corner))
            .background(K.raised2)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // With fill set to false, the name takes only the width it needs and
                    // ellipsizes only when the quality badge leaves too little room.
                    Text(
                        if (d.isThis) "This PC" else d.name,
                        Modifier.weight(1f, fill = false),
                        color = K.ink,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The quality badge and the song line each appear only when state and that
                    // particular field are both non-null.
                    d.state?.quality?.let { q ->
                        Text(
                            q,
                            Modifier.clip(RoundedCornerShape(4.dp)).background(K.panel)
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = K.ink2, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
                d.state?.song?.let { s ->
                    Row(
                        Modifier.padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(Icons.Rounded.GraphicEq, null, Modifier.size(16.dp), tint = K.coral)
                        Text(
                            "${s.title} – ${s.artist}", color = K.coral,
                            fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
                        )
                    }
                }
            }
            // For this PC, the menu and the volume slider are left out, while the kind icon always
            // shows.
            if (!d.isThis) menu(d)
            Icon(kindIcon(d.kind), null, Modifier.padding(start = 12.dp).size(40.dp), tint = K.coral)
        }

        if (!d.isThis) {
            // Remote volume; this PC's own volume isn't shown here.
            var v by remember(d.id, d.state?.volume) {
                mutableFloatStateOf(d.state?.volume ?: 1f)
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(Icons.AutoMirrored.Rounded.VolumeDown, null, Modifier.size(18.dp), tint = K.ink2)
                // The semantics description gives the slider an accessible name that includes the
                // device. Worked through: v of 0.35 becomes posMs 350, and a seek reporting 720
                // sets v to 0.72 and sends 0.72 at once, so every reported seek sends a command.
                Box(Modifier.weight(1f).semantics { contentDescription = "Volume on ${d.name}" }) {
                    // SeekBar reports whole units, so map the 0..1 volume onto
                    // 0..1000 and scale it straight back.
                    SeekBar(
                        posMs = (v * 1000).toLong(),
                        totalMs = 1000,
                        modifier = Modifier.fillMaxWidth(),
                        onSeek = { raw -> v = raw / 1000f; onVolume(d, v) },
                    )
                }
                Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, Modifier.size(18.dp), tint = K.ink2)
            }
        }
    }
}

/**
 * Draws one panel row: an optional icon, a single-line title, an optional subtitle of up to two
 * lines, then the trailing slot. When enabled is false, the row ignores clicks, so onClick is
 * reached only for enabled rows.
 */
@Composable
private fun Line(
    icon: ImageVector?,
    title: String,
    sub: String?,
    enabled: Boolean,
    // Disabled rows that carry a status line are dimmed by default.
    dim: Boolean = !enabled && sub != null,
    trailing: @Composable () -> Unit = {},
    onClick: () -> Unit,
) {
    // dim only picks the colour of the title and icon; it never affects whether the row accepts
    // clicks.
    val ink = if (dim) K.ink3 else K.ink
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 8.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(24.dp), tint = ink)
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The subtitle always uses the dim colour, whatever dim is, so it looks the same on
            // enabled and disabled rows.
            sub?.let { Text(it, color = K.ink3, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 2) }
        }
        // trailing sits outside the weighted column, so it keeps its own width and the text column
        // takes the rest.
        trailing()
    }
}
