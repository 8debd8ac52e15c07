/*
 * Renders the settings screen as two columns: a fixed-width rail that lists the sections and a
 * scrolling body for the chosen one. The chosen section lives in the Page.Settings value, not in
 * local Compose state. Clicking a rail entry calls nav.replace with a new Page.Settings, and the
 * screen then draws again from that page. SettingsBody maps the resolved section to the composable
 * that draws its content. The body's scroll state is remembered per section page.
 */
package com.drameto.desktop.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drameto.desktop.account.ConnectedServicesPage
import com.drameto.desktop.account.KlangAccountPage
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.LocalNav
import com.drameto.desktop.ui.Page
import com.drameto.desktop.ui.clickable
import com.drameto.desktop.ui.rememberPageList
import com.drameto.desktop.ui.transparent

/**
 * Settings: a section nav rail on the left, the section body on the right.
 * The selected section is PAGE STATE (page.section); an unlisted section
 * falls back to the first listed one.
 */
@Composable
fun SettingsPage(page: Page.Settings) {
    // The resolved section below drives both the rail highlight and the body, so both always show
    // the same section even when page.section was not listed.
    val nav = LocalNav.current
    val section = page.section.takeIf { it in SettingsSection.listed }
        ?: SettingsSection.listed.first()

    // The rail has a fixed 220dp width, and the body takes the rest of the row through weight(1f),
    // with a 24dp gap between them.
    Row(
        Modifier
            .fillMaxSize()
            .padding(start = 24.dp, end = 24.dp, top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Section nav rail.
        Column(
            Modifier.width(220.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                "Settings",
                modifier = Modifier.padding(start = 10.dp, bottom = 12.dp),
                color = K.ink,
                fontSize = 28.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // Rail entries follow the order of SettingsSection.listed, so reordering that list
            // reorders the rail and changes which section is the fallback.
            SettingsSection.listed.forEach { s ->
                val active = s == section
                // Clicking the entry that is already active still calls nav.replace, with a page
                // equal to the current one.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(38.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (active) K.raised2 else transparent)
                        .clickable { nav.replace(Page.Settings(s)) }
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(
                        s.title,
                        color = if (active) K.ink else K.ink2,
                        fontSize = 14.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium
                    )
                }
            }
        }

        // List state keyed by the page of the shown section.
        val list = rememberPageList(Page.Settings(section))

        // Section body.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxSize(),
            state = list
        ) {
            // Putting the section in the header and body keys gives each section distinct item
            // keys, so switching sections makes new items rather than reusing the previous
            // section's ones.
            item(key = "head-$section") {
                Column(Modifier.padding(top = 6.dp, bottom = 16.dp)) {
                    Text(
                        section.title,
                        color = K.ink,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // The subtitle is capped at 620dp, narrower than the 880dp body cap, so long
                    // descriptions wrap well before the content width.
                    Text(
                        section.sub,
                        modifier = Modifier.padding(top = 6.dp).widthIn(max = 620.dp),
                        color = K.ink3,
                        fontSize = 14.sp,
                        lineHeight = 21.sp
                    )
                }
            }
            item(key = "body-$section") {
                // The 880dp cap stops section content from stretching across wide windows, while
                // the LazyColumn itself still fills the remaining row width.
                Column(Modifier.widthIn(max = 880.dp)) {
                    SettingsBody(section)
                }
            }
            // This item draws nothing, and its key stays the same for every section, unlike the
            // two items above.
            item(key = "end") {
            }
        }
    }

}

/**
 * This is an expression-bodied when with no else branch, so it must cover every SettingsSection
 * value. A new section won't compile until it gets a branch here.
 */
@Composable
fun SettingsBody(section: SettingsSection) = when (section) {
    SettingsSection.KLANG_ACCOUNT -> KlangAccountPage()
    SettingsSection.CONNECTED_SERVICES -> ConnectedServicesPage()
    SettingsSection.SOUND -> SoundSection()
    SettingsSection.AUDIO_SOURCES -> AudioSourcesSection()
    SettingsSection.PLAYBACK -> PlaybackSection()
    SettingsSection.LYRICS -> LyricsSection()
    SettingsSection.PLAYER -> PlayerSection()
    SettingsSection.DOWNLOADS -> DownloadsSection()
    SettingsSection.STARTUP -> StartupSection()
    SettingsSection.APPEARANCE -> AppearanceSection()
    SettingsSection.ABOUT -> AboutSection()
}
