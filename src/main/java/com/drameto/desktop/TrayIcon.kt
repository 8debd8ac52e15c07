/*
 * Shows the desktop tray icon and a popup player menu for the current song. KlangTray reads the
 * queue, index and playing state from Player, adds an AWT TrayIcon, and keeps its tooltip in step
 * with the song. A left click on the icon opens the main window; a right click stores the screen
 * point in menuAt, and that opens
 * TrayMenuWindow, an undecorated always-on-top Compose window holding a song header, progress bar,
 * transport controls and the trayMenu entries. Every click in the menu goes through runTray, and
 * closing the menu just clears menuAt, which removes the window from composition.
 */
package com.drameto.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import com.drameto.data.model.Song
import com.drameto.desktop.play.RoomControls
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.KlangTheme
import com.drameto.desktop.ui.MenuDivider
import com.drameto.desktop.ui.MenuItem
import com.drameto.desktop.ui.Menus
import com.drameto.desktop.ui.MiniPlayer
import com.drameto.desktop.ui.clickable
import com.drameto.desktop.ui.rememberKlangColors

import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle
import java.awt.SystemTray
import java.awt.TrayIcon

/**
 * Used both as the popup's window width and as the margin when clamping its x position, so the
 * menu stays on screen.
 */
private const val TRAY_MENU_WIDTH = 280

/**
 * The first entry is a disabled header, and an entry with an empty label marks a divider.
 * TrayMenuWindow drops the first entry because its header row draws the song itself, so the header
 * must stay first.
 */
fun trayMenu(song: Song?): List<TrayItem> = listOf(
    TrayItem(song?.let { "${it.title} · ${it.artist}" } ?: "Nothing playing", false, null),
    TrayItem("Open Klang", true, TrayAction.OPEN),
    TrayItem("Mini player", song != null, TrayAction.MINI),
    TrayItem("", false, null),
    TrayItem("Quit Klang", true, TrayAction.QUIT),
)

/**
 * All three controls are disabled when nothing is playing. The toggle's label comes from playing,
 * and TrayControl picks its icon from the exact text "Pause", so the two must stay in step.
 */
fun trayControls(song: Song?, playing: Boolean): List<TrayItem> = listOf(
    TrayItem("Previous", song != null, TrayAction.PREVIOUS),
    TrayItem(if (playing) "Pause" else "Play", song != null, TrayAction.TOGGLE),
    TrayItem("Next", song != null, TrayAction.NEXT),
)

/**
 * Maps the close-to-tray setting to a close behaviour: true hides the window, false quits.
 */
fun closeAction(closeToTray: Boolean): CloseAction = if (closeToTray) CloseAction.HIDE else CloseAction.QUIT

@Composable
fun ApplicationScope.KlangTray() {
    // These are collected as Compose state, so the tray recomposes, and its tooltip and open menu
    // update, whenever playback changes.
    val queue by Player.queue.collectAsState()
    val index by Player.index.collectAsState()
    val playing by Player.playing.collectAsState()
    // getOrNull gives null for an index outside the queue, such as an empty queue, and that null
    // means "nothing playing" everywhere below.
    val song = queue.getOrNull(index)

    val logo = rememberLogo("logo/app.svg")
    val density = LocalDensity.current
    // Holds the screen point of the last click that should open the menu. While it is non-null the
    // popup window exists.
    val menuAt = remember { mutableStateOf<Point?>(null) }
    val icon = remember { mutableStateOf<TrayIcon?>(null) }

    // Keyed on logo, so a new painter removes the old AWT icon in onDispose and adds a freshly
    // rendered one.
    DisposableEffect(logo) {
        // Without tray support no icon is added, so menuAt is never set and the menu cannot open.
        if (!SystemTray.isSupported()) return@DisposableEffect KlangTrayEmptyDisposable()
        val tray = SystemTray.getSystemTray()
        val px = tray.trayIconSize
        // Renders the logo at the size the system tray reports, so the AWT image matches the tray
        // slot.
        val image = logo.toAwtImage(density, LayoutDirection.Ltr, Size(px.width.toFloat(), px.height.toFloat()))
        val awt = TrayIcon(image, "Klang").apply {
            isImageAutoSize = true
            addMouseListener(KlangTrayMouseAdapter(menuAt))
        }
        // A failed add is ignored, and the icon is still published, so the tooltip effect runs
        // against it anyway.
        runCatching { tray.add(awt) }
        icon.value = awt
        // Removes the icon and clears the shared reference, so later tooltip updates find null
        // and skip it.
        KlangTrayDisposable(this, icon, tray, awt)
    }

    // Keyed on icon.value as well as song, so the tooltip is set as soon as the icon exists, not
    // only when the song changes.
    LaunchedEffect(song, icon.value) {
        icon.value?.toolTip = song?.let { "Klang · ${it.title}" } ?: "Klang"
    }

    // Closing clears menuAt, which drops the window. A new click sets a new point and builds the
    // window again at that position.
    menuAt.value?.let { point ->
        TrayMenuWindow(point, song, playing) { menuAt.value = null }
    }
}

/**
 * A null action belongs to the header and divider entries and does nothing.
 */
private fun runTray(action: TrayAction?) = when (action) {
    null -> Unit
    TrayAction.OPEN -> AppWindow.show()
    TrayAction.MINI -> MiniPlayer.show()
    TrayAction.PREVIOUS -> RoomControls.previous()
    TrayAction.TOGGLE -> RoomControls.toggle()
    TrayAction.NEXT -> RoomControls.next()
    TrayAction.QUIT -> AppWindow.quit()
}

@Composable
private fun TrayMenuWindow(at: Point, song: Song?, playing: Boolean, onClose: () -> Unit) {
    // Without the header this leaves four entries: Open, Mini player, a divider and Quit.
    val items = trayMenu(song).drop(1)
    // Height is a sum of fixed pieces, with 36 for each labelled entry and 9 for a divider. With a
    // song: 71 + 61 + 9 + (36 + 36 + 9 + 36) + 7 = 265. Without one the 61 drops out, giving 204.
    val height = 71 + (if (song != null) 61 else 0) + 9 +
        items.fold(0) { sum, it -> sum + if (it.label.isEmpty()) 9 else 36 } + 7
    // Uses the bounds of whichever screen holds the click point, and falls back to a fixed
    // 1920×1080 rectangle when none does.
    val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        .map { it.defaultConfiguration.bounds }
        .firstOrNull { it.contains(at) } ?: Rectangle(0, 0, 1920, 1080)
    // Example: on a 0..1920 screen a click at x = 1900 clamps to 1920 − 280 = 1640.
    val x = at.x.coerceIn(screen.x, screen.x + screen.width - TRAY_MENU_WIDTH)
    // The menu opens above the click. Example: a click at y = 1060 with height 265 gives 795,
    // which is inside [0, 1080 − 265] and so is kept.
    val y = (at.y - height).coerceIn(screen.y, screen.y + screen.height - height)
    Window(
        onCloseRequest = onClose,
        state = rememberWindowState(
            position = WindowPosition(x.dp, y.dp),
            size = DpSize(TRAY_MENU_WIDTH.dp, height.dp),
        ),
        title = "Klang",
        undecorated = true,
        transparent = true,
        resizable = false,
        alwaysOnTop = true,
    ) {
        KlangTheme.apply(rememberKlangColors())
        // Dismiss the menu when its window loses focus.
        DisposableEffect(window) {
            val blur = TrayMenuCloseListener(onClose)
            window.addWindowFocusListener(blur)
            // Bringing the window to the front and giving it focus means a later click elsewhere
            // fires windowLostFocus. A window that never gained focus would never report losing
            // it.
            window.toFront()
            window.requestFocus()
            // Removes the listener when the window leaves composition, so a disposed window cannot
            // call onClose again.
            TrayMenuFocusDisposable(this@Window, blur)
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(Menus.Corner))
                .background(K.menu)
                .border(1.dp, Menus.hairline, RoundedCornerShape(Menus.Corner))
                .padding(6.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the song's cover when there is one. Otherwise it draws a placeholder box
                // with the app logo.
                song?.let { Cover(it.thumbnailUrl, 48.dp, RoundedCornerShape(6.dp)) }
                    ?: Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(K.raised2),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = rememberLogo("logo/app.svg"),
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                        )
                    }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = song?.title ?: "Nothing playing",
                        color = K.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        text = song?.artist ?: "Klang",
                        color = K.ink3,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // The progress bar and the controls appear only with a song, which is the 61 that the
            // height sum adds in that case.
            if (song != null) {
                val progress = rememberProgress(song)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 10.dp, end = 10.dp, top = 2.dp, bottom = 8.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(K.track),
                ) {
                    // The filled part's width is progress.fraction() of the track's width.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress.fraction())
                            .height(3.dp)
                            .background(K.coral),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Control clicks run their action without calling onClose, so the menu stays
                    // open while skipping or pausing.
                    trayControls(song, playing).forEach { control ->
                        TrayControl(control) { runTray(control.action) }
                    }
                }
            }
            MenuDivider()
            // Empty labels become dividers. Labelled entries close the menu before running their
            // action, so Open or Quit never leaves the popup behind.
            items.forEach { item ->
                if (item.label.isEmpty()) MenuDivider()
                else MenuItem(
                    label = item.label,
                    icon = trayIcon(item.action),
                    enabled = item.enabled,
                    onClick = {
                        onClose()
                        runTray(item.action)
                    },
                )
            }
        }
    }
}

/**
 * Only the window and quit entries get icons. Every other action, and null, gets none.
 */
private fun trayIcon(action: TrayAction?): ImageVector? = when (action) {
    TrayAction.OPEN -> Icons.AutoMirrored.Rounded.OpenInNew
    TrayAction.MINI -> Icons.Rounded.PictureInPictureAlt
    TrayAction.QUIT -> Icons.Rounded.PowerSettingsNew
    else -> null
}

@Composable
private fun TrayControl(item: TrayItem, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The play/pause button is drawn filled with an inverted tint. Only the other buttons show a
    // hover background.
    val primary = item.action == TrayAction.TOGGLE
    val icon = when (item.action) {
        TrayAction.PREVIOUS -> Icons.Rounded.SkipPrevious
        TrayAction.NEXT -> Icons.Rounded.SkipNext
        else -> if (item.label == "Pause") Icons.Rounded.Pause else Icons.Rounded.PlayArrow
    }
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(
                when {
                    primary -> K.ink
                    hovered -> K.ink.copy(alpha = 0.12f)
                    else -> Color.Transparent
                },
            )
            .hoverable(interaction)
            .clickable(item.enabled, label = item.label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = item.label,
            modifier = Modifier.size(if (primary) 22.dp else 20.dp),
            tint = if (primary) K.menu else K.ink,
        )
    }
}
