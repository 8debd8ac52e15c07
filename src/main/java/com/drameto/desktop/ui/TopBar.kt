/*
 * Draws the window's top bar: back and forward buttons, a search field, an optional mini title
 * with a play disc, and the History, Settings and account actions. State comes from the nav
 * holder's page, canBack and canForward flows and from the shared PageWash and PageHead flows,
 * each used only when its entry is tagged with the current page. The search field keeps a local
 * copy of the text that is synced both ways with the query of a Page.Search. Edits go to
 * nav.replace when the current page is a search page and to nav.open otherwise. RoundButton and
 * clickableNoRipple are the click helpers the bar uses.
 */
package com.drameto.desktop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBackIos
import androidx.compose.material.icons.automirrored.rounded.ArrowForwardIos
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.settings.AppSettings
import com.drameto.desktop.account.AccountButton
import com.drameto.desktop.ui.settings.SettingsSection

/**
 * The top bar over the page: back/forward buttons, a search field that drives
 * [Page.Search], the History and Settings actions and the account button.
 */
@Composable
fun TopBar(search: FocusRequester, modifier: Modifier = Modifier) {
    // Every nav action below goes to this one holder, so the bar and the page content share a
    // single history.
    val nav = LocalNav.current
    val page by nav.page.collectAsState()
    val canBack by nav.canBack.collectAsState()
    val canForward by nav.canForward.collectAsState()

    // Local mirror of the search query so typing stays responsive; the nav
    // record is the source of truth. While on Page.Search, a query set
    // elsewhere lands back in the field here.
    var text by remember { mutableStateOf("") }
    // Keyed on the whole page value, so a search page whose query has changed restarts the effect.
    // After typing "ab", the replaced page carries "ab", which equals the field text, so the field
    // is left alone. Leaving the search page keeps the field text as it is.
    LaunchedEffect(page) {
        (page as? Page.Search)?.let { if (it.query != text) text = it.query }
    }

    // The bar takes the shared wash of the current page, eased in.
    val shared by PageWash.now.collectAsState()
    // A wash tagged with another page is ignored. The bar then eases back to plain K.panel over
    // 250 ms, so a stale color from the previous page never lingers.
    val wash by animateColorAsState(
        targetValue = shared?.takeIf { it.first == page }?.second?.compositeOver(K.panel)
            ?: K.panel,
        animationSpec = tween(250),
        label = "top bar wash",
    )

    // Once the page's list has scrolled past its head, a mini play disc and
    // the title show beside the search field.
    val head by PageHead.now.collectAsState()
    val listed by PageHead.list.collectAsState()
    // This is null unless the published list belongs to the current page, which keeps the mini
    // header hidden on pages that have no list.
    val scrollState = listed?.takeIf { it.first == page }?.second
    // derivedStateOf recomposes only when the boolean flips, not on every scroll frame. The
    // remember key rebuilds it when a different list state arrives. Indexes 0 and 1 must both have
    // scrolled off before the mini header appears.
    val scrolled by remember(scrollState) {
        derivedStateOf {
            scrollState != null && scrollState.firstVisibleItemIndex >= 2
        }
    }
    // The head must match the current page and be enabled. A head that has been published but
    // disabled never shows.
    val currentHead = head?.takeIf { it.page == page && it.enabled }

    // The background is applied before the padding so the wash also covers the padded edges.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(wash)
            .windowDrag()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        RoundButton(
            Icons.AutoMirrored.Rounded.ArrowBackIos,
            "Back",
            enabled = canBack,
            onClick = { nav.back() },
        )
        RoundButton(
            Icons.AutoMirrored.Rounded.ArrowForwardIos,
            "Forward",
            enabled = canForward,
            onClick = { nav.forward() },
        )

        // The mini header needs both conditions: the list has scrolled past its head and a
        // matching head exists.
        androidx.compose.animation.AnimatedVisibility(
            visible = scrolled && currentHead != null,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Row(
                Modifier.padding(start = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // If the head turns null while the row fades out, the fading row is simply empty
                // rather than failing.
                currentHead?.let { h ->
                    PlayDisc(
                        40.dp,
                        "Play ${h.title}",
                        onClick = { h.play() },
                    )
                    Text(
                        h.title,
                        modifier = Modifier.widthIn(max = 280.dp),
                        color = K.ink,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The weight gives the field the free width, and widthIn keeps it at 440dp or less.
        Row(
            modifier = Modifier
                .padding(start = 6.dp)
                .wrapContentWidth(Alignment.Start)
                .widthIn(max = 440.dp)
                .weight(1f)
                .height(44.dp)
                .background(K.field, RoundedCornerShape(22.dp))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                Icons.Rounded.Search,
                null,
                Modifier.size(22.dp),
                tint = K.ink3,
            )
            // The placeholder is drawn under the field and only while the text is empty.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (text.isEmpty()) {
                    Text("What do you want to play?", color = K.ink3)
                }
                // onValueChange reads nav.page.value directly rather than the collected page, so
                // it acts on the newest page even before a recomposition.
                BasicTextField(
                    value = text,
                    onValueChange = { query ->
                        text = query
                        // Typing updates the open search page, or opens one.
                        val on = nav.page.value
                        if (on is Page.Search) nav.replace(on.copy(query = query))
                        else nav.open(Page.Search(query))
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(search)
                        .onPreviewKeyEvent { e ->
                            if (e.type == KeyEventType.KeyDown &&
                                e.key == Key.Enter && text.isNotBlank()
                            ) {
                                // Enter records the query as a recent search.
                                AppSettings.addRecentSearch(text.trim())
                            }
                            // Returning false passes Enter on to the field, so recording the
                            // search never swallows the key.
                            false
                        },
                    textStyle = TextStyle(color = K.ink, fontSize = 15.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(K.ink),
                )
            }
            // The clear icon appears only while there is text.
            if (text.isNotEmpty()) {
                Icon(
                    Icons.Rounded.Close,
                    "Clear search",
                    Modifier.size(20.dp).clickableNoRipple {
                        // Off a search page, clearing only empties the local field. On a search
                        // page, the page's query is emptied too, without opening a new page.
                        text = ""
                        (nav.page.value as? Page.Search)?.let {
                            nav.replace(it.copy(query = ""))
                        }
                    },
                    tint = K.ink3,
                )
            }
            // This is only a label. The bar handles no such key itself; outside code can focus the
            // field through the search FocusRequester.
            Text(
                "Ctrl K",
                color = K.faint,
                fontSize = 12.sp,
            )
        }
        // This near-zero weighted share lets nearly all the free width go to the search field's
        // weighted share.
        Spacer(Modifier.weight(0.001f))
        RoundButton(
            Icons.Rounded.History,
            "History",
            enabled = true,
            plain = true,
            onClick = { nav.open(Page.History) },
        )
        RoundButton(
            Icons.Rounded.Settings,
            "Settings",
            enabled = true,
            plain = true,
            onClick = { nav.open(Page.Settings()) },
        )
        // The account menu: sign in, settings and about.
        AccountButton(
            onAccount = { nav.open(Page.Settings(SettingsSection.KLANG_ACCOUNT)) },
            onSettings = { nav.open(Page.Settings()) },
            onAbout = { nav.open(Page.Settings(SettingsSection.ABOUT)) },
        )
    }
}

/** A circular top-bar button. Plain buttons blend into the bar until hovered;
 *  raised ones carry their own surface. */
@Composable
private fun RoundButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    plain: Boolean = false,
    onClick: () -> Unit,
) {
    // A single remembered source feeds both hoverable and collectIsHoveredAsState, so the hover
    // state survives recompositions.
    val source = remember {
        MutableInteractionSource()
    }
    val hovered by source.collectIsHoveredAsState()
    // A plain button shows the 8% ink hover fill only when it is both hovered and enabled. A
    // raised button always has a surface: a fixed color literal in dark theme and K.raised2
    // otherwise.
    val bg = when {
        plain -> if (hovered && enabled) K.ink.copy(alpha = 0.08f) else Color.Transparent
        else -> if (KlangTheme.current.dark) Color(0x66000000)
        else K.raised2
    }
    // clip comes before background, so both the fill and the click area are circular. A disabled
    // button still tracks hover, which is why the fill and the tint check enabled as well.
    Box(
        Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(bg)
            .hoverable(source)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled is tested first, so a disabled button always gets K.faint whether or not it is
        // hovered.
        val tint = when {
            !enabled -> K.faint
            // Plain buttons blend down until hovered; raised ones keep their
            // glyph strong at rest.
            plain && !hovered -> K.ink2
            else -> K.ink
        }
        // Plain buttons use a 20dp glyph, raised ones 18dp.
        Icon(icon, label, Modifier.size(if (plain) 20.dp else 18.dp), tint = tint)
    }
}

/** Clickable without an indication. */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = composed {
    // composed gives each use site its own remembered source. A null indication means no ripple or
    // other press feedback is drawn.
    val s = remember { MutableInteractionSource() }
    clickable(interactionSource = s, indication = null, onClick = onClick)
}
