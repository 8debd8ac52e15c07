/*
 * Shows the lyrics pane for one song: rememberLyrics loads lyrics through LyricsRepository
 * whenever the song or the settings that pick its lyrics change, and LyricsPane chooses between a
 * spinner, synced rows, plain text or a note. Timing comes from the LyricsClock in
 * LocalLyricsClock. SyncedLyrics polls that clock for the position, and the header and rows use it
 * to seek. The per-song offset is added to the clock position to get lyrics time and subtracted
 * again when seeking back to audio time, so a positive offset shows lines earlier. Settings are
 * read from AppSettings flows and written back through its setters, so every change recomposes
 * from the stored values.
 */
package com.drameto.desktop

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.drameto.data.lyrics.LyricLine
import com.drameto.data.lyrics.Lyrics
import com.drameto.data.lyrics.LyricsRepository
import com.drameto.data.lyrics.Romanizer
import com.drameto.data.lyrics.SongParts
import com.drameto.data.lyrics.activeIndex
import com.drameto.data.lyrics.lyricsOffset
import com.drameto.data.lyrics.lyricsUpdates
import com.drameto.data.lyrics.readsRightToLeft
import com.drameto.data.model.Song
import com.drameto.data.settings.AppSettings
import com.drameto.data.settings.LyricsSource
import com.drameto.desktop.ui.DropdownMenuItem
import com.drameto.desktop.ui.IconButton
import com.drameto.desktop.ui.K
import com.drameto.desktop.ui.LyricShare
import com.drameto.desktop.ui.TextButton
import com.drameto.desktop.ui.clickable
import com.drameto.desktop.ui.romanizeToggleShown

import kotlinx.coroutines.delay

/**
 * Composables here read their clock through this local, so a CompositionLocalProvider can put
 * another LyricsClock in place of LyricsClock.Here. Being static, a new value recomposes the whole
 * subtree under the provider rather than only the readers.
 */
val LocalLyricsClock = staticCompositionLocalOf { LyricsClock.Here }

/**
 * Lyrics for the current song, reloaded when the song or the lyrics
 * preferences that pick them change.
 */
@Composable
fun rememberLyrics(song: Song): LyricsState {
    val clock = LocalLyricsClock.current
    val settings by AppSettings.lyrics.collectAsState()
    // The holder is keyed on videoId, so a new song gets a fresh holder that starts at Loading. A
    // settings change keeps the same holder.
    val state = remember(song.videoId) { mutableStateOf<LyricsState>(LyricsState.Loading) }
    // Only these three values restart the load, and the Triple compares them by equality, so
    // changing romanize or an offset never refetches.
    val asked = Triple(settings.ordered, settings.preferWordSynced, settings.chosen[song.videoId])
    // The clock may suspend until the song's duration is known.
    LaunchedEffect(song.videoId, asked) {
        // Reset before fetching, so that after a source change the previous lyrics are not left on
        // screen while the new ones load.
        state.value = LyricsState.Loading
        val duration = clock.durationOf(song)
        // Every emission replaces the state. The collect runs until a key change or leaving
        // composition cancels the effect.
        LyricsRepository.lyricsUpdates(song.videoId, song.title, song.artist, duration).collect(LyricsCollector(state))
    }
    // Reading the value here subscribes the caller, so each emission recomposes it.
    return state.value
}

/**
 * Lyrics for [song]: synced lines auto-scrolled to the current line from
 * [LyricsClock], plain text, a progress indicator while loading, or a note
 * when nothing was found.
 */
@Composable
    fun LyricsPane(song: Song, modifier: Modifier = Modifier) {
    val state = rememberLyrics(song)
    val settings by AppSettings.lyrics.collectAsState()
    val lyrics = (state as? LyricsState.Found)?.lyrics
    // The stored per-song offset is null when never set, and lyrics is null until something is
    // found. The result is in milliseconds and is added to the clock position by SyncedLyrics.
    val offset = lyricsOffset(settings.offsets[song.videoId], lyrics)
    Column(modifier) {
        LyricsHeader(song, lyrics, offset)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Branches are tried in order. Any state that is not Loading and has no Synced or
            // Plain lyrics, including a not-found state, falls through to the note.
            when {
                state is LyricsState.Loading ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                lyrics is Lyrics.Synced -> SyncedLyrics(song, lyrics, offset)
                lyrics is Lyrics.Plain -> PlainLyrics(lyrics.text)
                else ->
                    Text(
                        "No lyrics for this song.",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium,
                    )
            }
        }
    }
}

/**
 * Source picker plus timing controls. The source menu overrides this song's
 * lyrics; the offset shifts them against the audio (a positive value shows
 * them earlier), persisted per song.
 */
@Composable
private fun LyricsHeader(song: Song, lyrics: Lyrics?, offset: Long) {
    val clock = LocalLyricsClock.current
    val scheme = MaterialTheme.colorScheme
    val settings by AppSettings.lyrics.collectAsState()
    // Controls the source menu. Every item writes its choice and then closes the menu.
    var picking by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            TextButton(onClick = { picking = true }) {
                // Names the source of the lyrics shown, or a generic label while there are none.
                Text(
                    lyrics?.source?.let { "From $it" } ?: "Lyrics source",
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            DropdownMenu(
                expanded = picking,
                onDismissRequest = { picking = false },
                containerColor = K.menu,
            ) {
                // Null when this song has no override. The first item writes null to clear the
                // override and is checked in that case.
                val chosen = settings.chosen[song.videoId]
                DropdownMenuItem(
                    text = { Text("Automatic") },
                    onClick = {
                        AppSettings.setLyricsSource(song.videoId, null)
                        picking = false
                    },
                    leadingIcon = {
                        if (chosen == null) Icon(Icons.Rounded.Check, null) else Spacer(Modifier.size(24.dp))
                    },
                )
                // Picking a source changes settings.chosen, which is part of the key in
                // rememberLyrics and so reloads this song's lyrics.
                LyricsSource.entries.forEach { source ->
                    DropdownMenuItem(
                        text = { Text(source.label) },
                        onClick = {
                            AppSettings.setLyricsSource(song.videoId, source)
                            picking = false
                        },
                        leadingIcon = {
                            if (chosen == source) Icon(Icons.Rounded.Check, null) else Spacer(Modifier.size(24.dp))
                        },
                    )
                }
            }
        }
        Spacer(Modifier.weight(1f))
        // Timing, romanize, share and chorus controls appear only for synced lyrics, since plain
        // text has no times to shift.
        if (lyrics is Lyrics.Synced) {
            // Clamped to ten seconds either way.
            fun set(ms: Long) {
                // Stored values are clamped. For example, 9,950 plus 100 gives 10,050, which is
                // stored as 10,000. The third argument passes whether these lyrics carry a nonzero
                // autoOffsetMs.
                AppSettings.setLyricsOffset(
                    song.videoId,
                    ms.coerceIn(-10_000, 10_000),
                    lyrics.autoOffsetMs != 0L,
                )
            }
            // Computed once per lyrics object and shared by the romanize check and the share
            // dialog.
            val texts = remember(lyrics) { lyrics.lines.map(::lyricDisplayText) }
            val choruses = remember(lyrics) { SongParts.choruses(lyrics) }
            // Shown only when romanizeToggleShown allows it for these lines.
            if (remember(texts) { romanizeToggleShown(texts) }) {
                val on = settings.romanize
                // on is captured at composition, so each click writes the negation of the value
                // last shown.
                com.drameto.desktop.ui.IconButton(
                    onClick = { AppSettings.updateLyrics { it.copy(romanize = !on) } },
                ) {
                    Icon(
                        Icons.Rounded.Translate,
                        if (on) "Turn off romanization" else "Show romanized lyrics",
                        Modifier.size(18.dp),
                        tint = if (on) K.coral else scheme.onSurfaceVariant,
                    )
                }
            }
            // Opens sharing at the first line.
            com.drameto.desktop.ui.IconButton(onClick = { LyricShare.open(song, texts, 0) }) {
                Icon(Icons.Rounded.IosShare, "Share a lyric", Modifier.size(18.dp), tint = scheme.onSurfaceVariant)
            }
            // Jumps to the next chorus after the current position.
            if (choruses.isNotEmpty()) {
                // Choruses are searched in lyrics time, then the target goes back to audio time
                // and is clamped at zero. With offset 500 and position 30,000, the search starts
                // from 30,500, and a chorus at 40,000 seeks to 39,500.
                TextButton(onClick = {
                    SongParts.nextChorus(choruses, clock.positionMs() + offset)
                        ?.let { clock.seekTo((it - offset).coerceAtLeast(0)) }
                }) {
                    Text("Chorus", color = scheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                }
            }
            // Lowering the offset shows lyrics later, which matches the button's label.
            com.drameto.desktop.ui.IconButton(
                onClick = { set(offset - 100) },
            ) { Icon(Icons.Rounded.Remove, "Lyrics later", Modifier.size(18.dp), tint = scheme.onSurfaceVariant) }
            Text(
                when {
                    // Tenths of a second: 1,500 reads "1.5 s earlier" and -300 reads "0.3 s
                    // later".
                    offset == 0L -> "In step"
                    offset > 0L -> "%.1f s earlier".format(offset / 1000f)
                    else -> "%.1f s later".format(-offset / 1000f)
                },
                modifier =
                Modifier.width(96.dp).clickable {
                    // Clicking the label resets the offset to zero through the two-argument
                    // setter.
                    AppSettings.setLyricsOffset(song.videoId, 0)
                },
                color = scheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium,
            )
            com.drameto.desktop.ui.IconButton(
                onClick = { set(offset + 100) },
            ) { Icon(Icons.Rounded.Add, "Lyrics earlier", Modifier.size(18.dp), tint = scheme.onSurfaceVariant) }
        }
    }
}

@Composable
private fun SyncedLyrics(song: Song, lyrics: Lyrics.Synced, offset: Long) {
    val clock = LocalLyricsClock.current
    // Keyed on the song, so a new song starts from zero rather than from the previous song's
    // position.
    val position = remember(song.videoId) { mutableLongStateOf(0L) }
    // Polls the clock every 40 ms.
    LaunchedEffect(song.videoId, clock) {
        while (true) {
            position.longValue = clock.positionMs()
            delay(40)
        }
    }
    // Lyrics time, which is used for both the lit line and the word fill.
    val at = position.longValue + offset
    val ui by AppSettings.ui.collectAsState()
    // With synced display off, the lines are joined as plain text. timed = true suppresses the
    // untimed note, because these lyrics do have times.
    if (!ui.syncedLyrics) {
        PlainLyrics(lyrics.lines.joinToString("\n") { lyricDisplayText(it) }, timed = true)
        return
    }
    // ui.syncedLyrics is true on this path, so the result comes from activeIndex. A negative
    // result means no row is lit and no scroll happens.
    val active = litLine(lyrics.lines, at, ui.syncedLyrics)
    val lyricSettings by AppSettings.lyrics.collectAsState()
    val texts = remember(lyrics) { lyrics.lines.map(::lyricDisplayText) }
    // Indexed by line like texts. With romanize off it is all nulls, so rows show no second line.
    val romanized =
    remember(
            texts,
            lyricSettings.romanize
        ) { if (lyricSettings.romanize) Romanizer.lines(texts) else texts.map { null } }
    val listState = rememberLazyListState()
    // Keeps the active line a third of the way down the viewport.
    LaunchedEffect(active) {
        if (active >= 0) {
            val third = listState.layoutInfo.viewportSize.height / 3
            listState.animateScrollToItem(active, -third)
        }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(top = 24.dp, bottom = 240.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The index keeps keys unique even when two lines share a start time.
        itemsIndexed(lyrics.lines, key = { i, l -> "$i:${l.startMs}" }) { i, line ->
            LyricRow(
                line = line,
                active = i == active,
                at = at,
                scaleText = ui.lyricsTextScale,
                glow = ui.lyricsGlow,
                blur = ui.blurLyrics,
                romanized = romanized[i],
                onShare = { LyricShare.open(song, texts, i) },
                onClick = { clock.seekTo((line.startMs - offset).coerceAtLeast(0)) },
            )
        }
    }
}

/**
 * One synced lyric row, lit and scaled up while active.
 */
@Composable
private fun LyricRow(
    line: LyricLine,
    active: Boolean,
    at: Long,
    scaleText: Float,
    glow: Boolean,
    blur: Boolean,
    romanized: String?,
    onShare: () -> Unit,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val lit = scheme.onSurface
    val dim = lit.copy(alpha = 0.32f)
    // Animates between dim and lit. It is used for whole-line text, while active word-synced text
    // gets its colours straight from at.
    val ink by animateColorAsState(if (active) lit else dim)
    // A damping ratio of 1 settles without overshoot.
    val scale by animateFloatAsState(if (active) 1f else 0.94f, spring(dampingRatio = 1f))
    // A second voice is aligned to the right, and so is a line that reads right to left.
    val second = line.voice == 1
    val end = second || readsRightToLeft(line)
    val base = MaterialTheme.typography.headlineSmall
    // Line height is scaled along with font size, so spacing grows with the text.
    val scaled = base.copy(fontSize = base.fontSize * scaleText, lineHeight = base.lineHeight * scaleText)
    val style =
        scaled.copy(
            fontWeight = FontWeight.Bold,
            shadow = if (active && glow) Shadow(lit.copy(alpha = 0.55f), blurRadius = 22f) else null
        )
    // Word-synced lines fill left to right; everything else lights as a block,
    // and only the active line asks, so scrolled-past words never tick.
    val text =
        buildAnnotatedString {
            // Each word's fill is its elapsed fraction. A word from 1,000 to 1,400 at time 1,100
            // gets 0.25, a quarter of the way from dim to lit. The coerceAtLeast keeps the divisor
            // at 1 or more.
            if (active && line.wordSynced && line.words.isNotEmpty()) {
                line.words.forEach { word ->
                    val frac =
                        when {
                            at >= word.endMs -> 1f
                            at <= word.startMs -> 0f
                            else -> (at - word.startMs).toFloat() / (word.endMs - word.startMs).coerceAtLeast(1L)
                        }
                    withStyle(SpanStyle(color = lerp(dim, lit, frac))) { append(word.text) }
                }
            } else {
                withStyle(SpanStyle(color = ink)) { append(lyricDisplayText(line)) }
            }
        }
    val align = if (end) TextAlign.End else TextAlign.Start
    // A secondary press calls onShare; a click calls onClick.
    val rowModifier =
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .pointerInput(line) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) onShare()
                    }
                }
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    Column(rowModifier, horizontalAlignment = if (end) Alignment.End else Alignment.Start) {
        Text(
            text = text,
            modifier =
            Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    // Scale from the edge the text is aligned to.
                    transformOrigin = TransformOrigin(if (end) 1f else 0f, 0.5f)
                }.then(if (blur && !active) Modifier.blur(1.5.dp) else Modifier),
            textAlign = align,
            style = style,
        )
        // Null when romanization is off, so nothing extra is drawn.
        if (romanized != null) {
            Text(
                romanized,
                modifier = Modifier.padding(top = 2.dp),
                color = if (active) lit.copy(alpha = 0.75f) else dim,
                textAlign = align,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Background text for the line, when present, goes underneath in the smaller style.
        line.background?.let { backing ->
            Text(
                backing,
                modifier = Modifier.padding(top = 2.dp),
                color = if (active) lit.copy(alpha = 0.7f) else dim,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

@Composable
private fun PlainLyrics(
    text: String,
    timed: Boolean = false,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 16.dp)
    ) {
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
            lineHeight = MaterialTheme.typography.titleLarge.lineHeight * 1.2f,
            style = MaterialTheme.typography.titleLarge,
        )
        // The note is left out for synced lyrics shown as plain text.
        if (!timed) {
            Text(
                "These lyrics aren't timed to the song.",
                modifier = Modifier.padding(top = 24.dp, bottom = 120.dp),
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Index of the line lit at [at], or -1 when the lyrics aren't shown synced.
 */
fun litLine(
    lines: List<LyricLine>,
    at: Long,
    synced: Boolean,
): Int {
    // With synced false, this returns -1 without looking at the lines.
    return if (synced) lines.activeIndex(at) else -1
}

/**
 * The lyric line at a seek target. Null for anything but synced lyrics, and
 * for a target whose line is blank.
 */
fun seekPreviewLine(
    state: LyricsState,
    ms: Long,
    offset: Long,
): String? {
    // Each safe cast returns null for any state that is not Found, and for plain or absent lyrics.
    val lyrics = (state as? LyricsState.Found)?.lyrics as? Lyrics.Synced ?: return null
    // ms is audio time and gets the offset added, as in SyncedLyrics. getOrNull also turns a -1 or
    // out-of-range index into null.
    val line = lyrics.lines.getOrNull(lyrics.lines.activeIndex(ms + offset)) ?: return null
    // Blank lines give null rather than an empty preview.
    return lyricDisplayText(line).takeIf { it.isNotBlank() }
}

/**
 * Words are joined with no separator, so each word's text must carry its own spacing. A line with
 * no words falls back to line.text.
 */
fun lyricDisplayText(line: LyricLine): String =
    if (line.words.isEmpty()) line.text else line.words.joinToString("") { it.text }
