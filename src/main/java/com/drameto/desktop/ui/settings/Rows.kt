/*
 * Builds the settings screens from small composables: a rounded card, rows inside it, and the
 * controls that sit at a row's end. Callers put SettingRow and its wrappers (SwitchRow, ValueRow,
 * ButtonRow) inside SettingsCard. Each row draws its own divider unless it is marked first. The
 * switch and dropdown rows hold no value of their own: they show the value passed in and report
 * changes through callbacks, so the caller must feed the new value back. ServiceMark and its
 * private helpers draw the round brand marks used as a row's lead.
 */
package com.drameto.desktop.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.desktop.rememberLogo
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.Menus
import com.drameto.desktop.ui.DropdownMenuItem
import com.drameto.desktop.ui.PillButton
import com.drameto.desktop.ui.clickable

// Card and row primitives for the settings screens. Rows inside a card are
// split by a 1dp divider; the trailing cell sits at the end of the row. Rows
// can widen the start padding via [indent].
// ====================================================================

@Composable
fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    // The clip comes before the background so the fill takes the rounded corners. The content runs
    // in ColumnScope, so rows stack with nothing between them except the dividers they draw
    // themselves.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(K.corner))
            .background(K.raised),
        content = content,
    )
}

/** Small uppercase spaced label. */
@Composable
fun Caption(text: String) {
    // The text is uppercased when drawn, so callers pass it in normal case.
    Text(
        text.uppercase(),
        Modifier.padding(top = 4.dp),
        color = K.ink3,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.6.sp,
    )
}

/** Secondary explanatory text, capped at 720dp wide. */
@Composable
fun Note(text: String, color: Color = K.ink3) {
    // The color can be overridden, for example to stress a warning, while the size and width cap
    // stay fixed.
    Text(
        text,
        color = color,
        fontSize = 13.sp,
        lineHeight = 19.sp,
        modifier = Modifier.widthIn(max = 720.dp),
    )
}

/**
 * `.row` — title + optional sub + a trailing cell, divided from the previous
 * row by a 1dp line. [onClick] makes the whole row a button.
 */
@Composable
fun SettingRow(
    title: String,
    sub: String? = null,
    first: Boolean = false,
    indent: Boolean = false,
    lead: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    // Other names the sections and account cards use: description/helper/desc for sub,
    // showDivider for !first, icon/leading for lead, control/trailing for end. featured makes the
    // title bold, danger draws it in the danger colour.
    description: String? = null,
    helper: String? = null,
    desc: String? = null,
    showDivider: Boolean = !first,
    icon: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    featured: Boolean = false,
    danger: Boolean = false,
    control: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    end: @Composable RowScope.() -> Unit = control ?: trailing ?: {},
) {
    val sub = sub ?: description ?: helper ?: desc
    val first = !showDivider
    val lead = lead ?: icon ?: leading
    // The Column stacks the optional divider above the row, so each row owns the line that
    // separates it from the one before.
    Column {
        // Rows after the first get a divider. The top row of a card should pass first = true, or a
        // line appears along the card's top edge.
        if (!first) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(K.raised2))
        }
        // clickable is applied before padding, so the padded area also responds to taps. With
        // indent, the 72dp start equals 16dp padding plus a 40dp lead plus 16dp spacing, which
        // lines the text up with rows that have a 40dp lead.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 64.dp)
                .let { if (onClick != null) it.clickable(onClick = onClick) else it }
                .padding(
                    start = if (indent) 72.dp else 16.dp,
                    end = 16.dp, top = 10.dp, bottom = 10.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // When present, the lead sits before the text. The row's 16dp spacedBy gap applies
            // only between children that are actually drawn.
            if (lead != null) lead()
            // weight(1f) gives the text all the width left over, which pushes end() to the row's
            // trailing edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    title, color = if (danger) Menus.danger else K.ink, fontSize = 14.sp,
                    fontWeight = if (featured) FontWeight.Bold else FontWeight.SemiBold,
                )
                // A null or blank sub draws nothing, so a title-only row has no empty second line.
                if (!sub.isNullOrBlank()) {
                    Text(sub, color = K.ink3, fontSize = 12.sp, lineHeight = 17.sp)
                }
            }
            end()
        }
    }
}

/** `.switch` — 40x22 track with a 16dp knob, coral when on. a11y: role=Switch + on/off. */
@Composable
fun KSwitch(on: Boolean, label: String, onChange: (Boolean) -> Unit) {
    // The switch keeps no state. A tap calls onChange(!on), and the look changes only when the
    // caller passes the new value back as on.
    Box(
        Modifier.size(width = 40.dp, height = 22.dp).clip(RoundedCornerShape(11.dp))
            .background(if (on) K.coral else K.track)
            .semantics {
                // The visible switch has no text, so label supplies the accessible name.
                contentDescription = label
                role = Role.Switch
                stateDescription = if (on) "On" else "Off"
            }.clickable { onChange(!on) },
        contentAlignment = Alignment.TopStart,
    ) {
        // The knob is 16dp inside a 40 by 22dp track. Off sits at x = 3dp, and on sits at x =
        // 21dp, which ends at 37dp. Both positions leave a 3dp margin, matching the 3dp margin
        // above and below.
        Box(
            Modifier.offset(x = if (on) 21.dp else 3.dp, y = 3.dp)
                .size(16.dp).clip(CircleShape).background(Color.White),
        )
    }
}

/** Switch row: title/sub, whole row flips on click. */
@Composable
fun SwitchRow(title: String, sub: String? = null, on: Boolean = false, first: Boolean = false,
              onChange: (Boolean) -> Unit = {},
              // Other names for the same: subtitle/caption/desc for sub, checked for on,
              // onCheckedChange (also the trailing lambda) for onChange; featured as on SettingRow.
              subtitle: String? = null, caption: String? = null, desc: String? = null,
              checked: Boolean = on, featured: Boolean = false,
              onCheckedChange: (Boolean) -> Unit = onChange) {
    // A tap on the row and a tap on the switch both report the flipped value. The title doubles as
    // the switch's accessible label.
    SettingRow(title, sub ?: subtitle ?: caption ?: desc, first, featured = featured,
        onClick = { onCheckedChange(!checked) }, end = {
        KSwitch(checked, title, onCheckedChange)
    })
}

/** `.vpick` — title/sub with a trailing raised dropdown button. */
@Composable
fun <T> ValueRow(
    title: String, sub: String? = null, value: T, choices: List<T> = emptyList(),
    label: (T) -> String, first: Boolean = false, onPick: (T) -> Unit = {},
    // Other names for the same: subtitle for sub, options/values for choices, showDivider for
    // !first, onValueChange (also the trailing lambda) for onPick.
    subtitle: String? = null, options: List<T> = choices, values: List<T> = options,
    showDivider: Boolean = !first, onValueChange: (T) -> Unit = onPick,
) {
    val sub = sub ?: subtitle
    val choices = values
    val first = !showDivider
    val onPick = onValueChange
    // The open flag is kept across recompositions by remember, and it is lost when the row leaves
    // the composition.
    var open by remember { mutableStateOf(false) }
    // Both the whole row and the value button open the menu.
    SettingRow(title, sub, first, onClick = { open = true }, end = {
        Box {
            Row(
                Modifier.clip(RoundedCornerShape(6.dp)).background(K.raised2)
                    .clickable { open = true }
                    .padding(start = 12.dp, end = 8.dp, top = 7.dp, bottom = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Long labels stop at 260dp and end with an ellipsis, so the row's text column
                // keeps its width.
                Text(
                    label(value), color = K.ink, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 260.dp),
                )
                Icon(Icons.Rounded.UnfoldMore, null, Modifier.size(16.dp), tint = K.ink3)
            }
            // The menu is anchored to the enclosing Box and closes when dismissed or when an item
            // is picked.
            DropdownMenu(open, { open = false }, containerColor = K.menu) {
                // Every choice is drawn with the same label function as the shown value. The
                // chosen one is found with ==, so T's equals decides which item gets the check.
                choices.forEach { c ->
                    DropdownMenuItem(
                        text = { Text(label(c), color = K.ink, fontSize = 14.sp) },
                        onClick = { open = false; onPick(c) },
                        trailingIcon = {
                            if (c == value) {
                                // Items that aren't chosen get an empty 18dp Box in place of the
                                // check, so all item texts line up.
                                Icon(Icons.Rounded.Check, "Chosen", Modifier.size(18.dp),
                                    tint = K.coral)
                            } else Box(Modifier.width(18.dp))
                        },
                    )
                }
            }
        }
    })
}

/** Row with a trailing pill button; the row itself isn't clickable. */
@Composable
fun ButtonRow(
    title: String, sub: String? = null, button: String = "", first: Boolean = false,
    indent: Boolean = false,
    // Other names for the same: subtitle/caption/desc for sub, action/label for button, nested
    // for indent. primary shows the coral call-to-action button; a disabled button takes no taps.
    subtitle: String? = null, caption: String? = null, desc: String? = null,
    action: String = button, label: String = action, nested: Boolean = indent,
    primary: Boolean = false, enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // No onClick is passed to SettingRow, so only the pill button responds to taps.
    SettingRow(title, sub ?: subtitle ?: caption ?: desc, first, nested, end = {
        if (primary || !enabled) CtaButton(label, enabled, onClick) else PillButton(label, onClick)
    })
}

/** `.cta` — the big call-to-action button; disabled uses the raised tone. */
@Composable
fun CtaButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // clickable(enabled) ignores taps when disabled. A 36dp height with an 18dp corner radius
    // gives fully round ends, and the width is the label plus 18dp on each side.
    Box(
        Modifier.height(36.dp).clip(RoundedCornerShape(18.dp))
            .background(if (enabled) K.coral else K.raised2)
            .clickable(enabled, onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (enabled) K.onCoral else K.faint,
            fontSize = 13.sp, fontWeight = FontWeight.Bold,
        )
    }
}

// ====================================================================

/** Coloured 40dp letter block with a dark ExtraBold glyph. */
@Composable
fun LetterTile(letter: String, colour: Long) {
    // colour is a Long ARGB value turned into a Color.
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(Color(colour)),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph stays the same dark colour whatever the tile colour is.
        Text(letter, color = Color(0xFF121212), fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * Brand mark for the services cards: a bundled logo for the keys that have
 * one, otherwise a monogram or icon mark. Unknown keys draw nothing.
 */
@Composable
fun ServiceMark(key: String, size: Dp = 40.dp) {
    // Keys that have a bundled SVG map to its resource path. Every other key falls through to
    // null.
    val logo = when (key) {
        "spotify" -> "logo/spotify.svg"
        "youtube" -> "logo/youtube-music.svg"
        "discord" -> "logo/discord.svg"
        else -> null
    }
    if (logo != null) {
        // The early return skips the fallback marks. The key itself becomes the image's accessible
        // description.
        Image(painter = rememberLogo(logo), contentDescription = key, modifier = Modifier.size(size))
        return
    }
    when (key) {
        "lastfm" -> MonogramMark("fm", 0xFFD51007, 0xFFFFFFFF, size)
        "listenbrainz" -> MonogramMark("LB", 0xFFEB743B, 0xFF353070, size)
        "subsonic" -> IconMark(Icons.Rounded.Dns, size)
        "jiosaavn" -> IconMark(Icons.Rounded.GraphicEq, size)
    }
}

/**
 * A filled circle with centred text in the given colours, each passed as ARGB Longs.
 */
@Composable
private fun MonogramMark(text: String, background: Long, foreground: Long, size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(Color(background)),
        contentAlignment = Alignment.Center,
    ) {
        // For example, a 40dp mark gives 40 × 0.36 = 14.4sp.
        Text(
            text, color = Color(foreground),
            // Glyph scales with the size of the mark.
            fontSize = (size.value * 0.36f).sp,
            fontWeight = FontWeight.Black, letterSpacing = (-0.5).sp,
        )
    }
}

/**
 * A circle in K.raised2 with a centred vector icon.
 */
@Composable
private fun IconMark(icon: ImageVector, size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(K.raised2),
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes 55% of the mark, so a 40dp mark holds a 22dp icon. It has no content
        // description.
        Icon(icon, null, Modifier.size(size * 0.55f), tint = K.ink)
    }
}
