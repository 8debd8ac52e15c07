/*
 * Builds the caption-language popup and the labels it shows. captionWanted turns the app language
 * into a short, ordered list of bare language codes, and captionName turns one caption choice into
 * a readable label. CaptionMenu lists the given choices plus an Off entry and ticks the one that
 * matches selected. Every pick is reported through onPick and then closes the popup through
 * onDismiss.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.drameto.data.lyrics.YouTubeCaptions
import com.drameto.i18n.Tr

import java.util.Locale

/**
 * The caption-language popup. The surface has a maximum height and scrolls.
 */

/** Caption languages worth offering: the app's own language first, then a few
 * common ones, with region suffixes dropped and duplicates removed. */
fun captionWanted(app: String): List<String> {
    // distinct keeps the first occurrence, so the app language stays first: "pt-BR" becomes ["pt",
    // "en", "es", "de", "fr"].
    return (listOf(app) + listOf("en", "es", "pt", "de", "fr"))

        .map { it.substringBefore('-') }
        .distinct()
}

fun captionName(choice: YouTubeCaptions.Choice, app: String): String {
    val locale = Locale.forLanguageTag(app)
    // The name is written in the app locale, so "es" shown under "en" gives "Spanish". Titlecasing
    // the first character turns a lower-case name such as "español" into "Español".
    val shown = Locale.forLanguageTag(choice.language)
        .getDisplayName(locale)
        .replaceFirstChar { it.titlecase(locale) }
    return if (choice.auto) Tr.f("{0} (auto-generated)", shown) else shown
}

@Composable
fun CaptionMenu(
    choices: List<YouTubeCaptions.Choice>,
    selected: String?,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Opens just below the anchor.
    val pad = LocalDensity.current.run { 38.dp.roundToPx() }
    Popup(
        alignment = Alignment.TopStart,
        offset = IntOffset(0, pad),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // The height cap makes a long list of choices scroll inside a surface that is always 260
        // dp wide.
        Column(
            modifier = Modifier
                .width(260.dp)
                .heightIn(max = 300.dp)
                .menuSurface()
                .verticalScroll(rememberScrollState()),
        ) {
            choices.forEach { c ->
                val chosen = selected == c.language
                // Labels here are always English names, because captionName receives "en". A
                // choice is ticked only when its language equals selected exactly.
                MenuItem(
                    captionName(c, "en"),
                    if (chosen) Icons.Rounded.Check else null,
                    checked = chosen,
                    onClick = { onPick(c.language); onDismiss() },
                )
            }
            // Off is ticked when selected is null, and picking it reports null.
            MenuItem(
                Tr.t("Off"),
                if (selected == null) Icons.Rounded.Check else null,
                checked = selected == null,
                onClick = { onPick(null); onDismiss() },
            )
            MenuDivider()
            Text(
                Tr.t("This choice applies only to this episode."),
                color = K.ink3,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}
