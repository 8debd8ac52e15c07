/*
 * Shows a popup menu for choosing video quality, with an Automatic row that stores 0 and one row
 * for each entry in choices that stores that value. The current selection is read from
 * AppSettings.ui's videoQuality and marked with a check. The quality now playing, from
 * EpisodeVideo.shown, is added to the header. Every row click goes through pick, which writes the
 * setting and then closes the popup.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.drameto.data.settings.AppSettings
import com.drameto.i18n.Tr

@Composable
fun VideoQualityMenu(choices: List<Int>, onDismiss: () -> Unit) {
    val ui by AppSettings.ui.collectAsState()
    val shown by EpisodeVideo.shown.collectAsState()
    // IntOffset takes pixels, so 38dp is converted with the current density; at density 2 the
    // popup opens 76px below its top-end alignment point.
    val below = with(LocalDensity.current) { 38.dp.roundToPx() }

    Popup(
        alignment = Alignment.TopEnd,
        offset = IntOffset(0, below),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        Column(modifier = menuSurface(Modifier.width(250.dp))) {
            // When shown is null the suffix is empty; with 720 the header reads "Video quality •
            // 720p".
            val shownLabel = shown?.let { " \u2022 ${it}p" }.orEmpty()
            Text(
                Tr.t("Video quality") + shownLabel,
                color = K.ink3, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            )
            MenuDivider()

            // Automatic.
            val autoOn = ui.videoQuality == 0
            // A stored videoQuality of 0 is what this row writes and checks, so it is highlighted
            // only while that value is 0.
            Row(
                modifier = Modifier.padding(4.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (autoOn) Color.White.copy(alpha = 0.08f) else Color.Transparent)
                    .clickable { pick(onDismiss, 0) }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the text column all remaining width, which keeps the check icon
                // at the row's right end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        Tr.t("Automatic"),
                        color = if (autoOn) K.coral else K.ink, fontSize = 14.sp,
                    )
                    Text(
                        Tr.t("Video quality is adjusted to your connection"),
                        color = K.ink3, fontSize = 12.sp, lineHeight = 15.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                if (autoOn) {
                    Icon(
                        Icons.Rounded.Check, contentDescription = null, tint = K.coral,
                        modifier = Modifier.padding(start = 10.dp).size(18.dp),
                    )
                }
            }

            choices.forEach { q ->
                val on = ui.videoQuality == q
                // A value of 1080 or more gets an HD tag, so 1080 shows "1080p (HD)" and 720 shows
                // "720p".
                MenuItem(
                    label = if (q >= 1080) "${q}p (HD)" else "${q}p",
                    icon = if (on) Icons.Rounded.Check else null,
                    selected = on,
                    onClick = { pick(onDismiss, q) },
                )
            }
        }
    }
}

/**
 * Copying the ui state changes only videoQuality, and the setting is written before the menu is
 * dismissed.
 */
private fun pick(onDismiss: () -> Unit, q: Int) {
    AppSettings.updateUi { it.copy(videoQuality = q) }
    onDismiss()
}
