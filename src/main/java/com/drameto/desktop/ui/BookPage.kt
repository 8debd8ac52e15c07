/*
 * An audiobook's page (a LibriVox recording from the Internet Archive): cover, title, author,
 * readers and length, the action row (its play button resumes where listening stopped, or pauses
 * the book while it plays), the description, then the chapters
 * in track order, the one listened to last showing where it was left.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.audiobooks.Audiobooks
import com.drameto.data.audiobooks.Audiobooks.toSong
import com.drameto.data.model.Song
import com.drameto.desktop.Cover
import com.drameto.desktop.Player
import com.drameto.desktop.play.PlayContext

@Composable
fun BookPage(id: String) {
    val bookProgress = Audiobooks.progress.collectAsState()
    // Bumped by the retry button, which starts the load again.
    var tries by remember(id) { mutableIntStateOf(0) }
    // Null while loading.
    val page by produceState<Result<Audiobooks.BookPage>?>(null, id, tries) {
        value = null
        value = attempt { Audiobooks.book(id) }
    }
    val loaded = page?.getOrNull()
    val songs = remember(loaded) { loaded?.let { p -> p.chapters.map { it.toSong(p.book) } }.orEmpty() }
    // History files books as albums under a "book:" id, so playing from here does the same.
    val context = remember(loaded) { PlayContext(loaded?.book?.title ?: "", "book:$id", PlayContext.Kind.ALBUM) }
    LazyColumn(Modifier.fillMaxSize(), rememberPageList(Page.Book(id))) {
        when {
            page == null -> item(key = "loading") { EmptyHint("Loading the book…") }
            loaded == null -> item(key = "failed") {
                Box(Modifier.padding(24.dp)) { PillButton("Couldn't load this book. Try again") { tries++ } }
            }
            else -> {
                item(key = "head") { BookHeader(loaded, songs) }
                item(key = "actions") {
                    val progress = bookProgress.value[id]
                    ActionRow(
                        context, songs.isNotEmpty(),
                        {
                            val (i, ms) = bookResume(songs, progress)
                            if (ms > 0) Player.playAllFrom(songs, i, ms, context) else Player.playAll(songs, i, context)
                        },
                        { Player.shuffleAll(songs, context) },
                        null,
                        { anchor -> SongMenus.showList(songs, anchor, loaded.book.title) },
                        right = if (progress != null) "Continue listening" else null,
                    )
                }
                loaded.description?.let {
                    item(key = "about") {
                        Text(it, Modifier.padding(horizontal = 24.dp).fillMaxWidth(0.7f), color = K.ink3, fontSize = 14.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
                    }
                }
                val chapters = loaded.chapters
                if (chapters.isEmpty()) item(key = "empty") { EmptyHint("This book has no chapters to play.") }
                items(
                    chapters.size,
                    BookPageKey({ _, c -> (c as Audiobooks.Chapter).id }, chapters),
                    BookPageContentType(chapters),
                ) { i -> BookPageItem(chapters, songs, id, context, bookProgress)(this, i) }
            }
        }
        item(key = "end") { Spacer(Modifier.height(80.dp)) }
    }
}

/**
 * Where [songs] pick up again for [progress]: the chapter listened to last and the position in it,
 * or the first chapter from its start when the book is new (or that chapter is gone).
 */
fun bookResume(songs: List<Song>, progress: Audiobooks.Progress?): Pair<Int, Long> {
    val i = progress?.let { p -> songs.indexOfFirst { it.videoId == p.chapterId } } ?: -1
    return if (i < 0) 0 to 0L else i to (Audiobooks.resumeAt(songs[i].videoId) ?: 0L)
}

/** The audiobooks under way, the one listened to last first. */
fun booksInProgress(progress: Map<String, Audiobooks.Progress>): List<Audiobooks.Progress> =
    progress.values.sortedWith(ProgressUpdatedDescending())

@Composable
private fun BookHeader(page: Audiobooks.BookPage, songs: List<Song>) {
    val book = page.book
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Bottom) {
            Cover(book.coverUrl, 192.dp, RoundedCornerShape(K.corner))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Audiobook", color = K.ink2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(book.title, color = K.ink, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 38.sp)
                val line = listOfNotNull(book.author, book.runtime, if (songs.size == 1) "1 chapter" else "${songs.size} chapters")
                Text(line.joinToString(" · "), color = K.ink2, fontSize = 15.sp)
                page.readers?.takeIf { it.isNotBlank() }?.let { Text("Read by $it", color = K.ink3, fontSize = 14.sp) }
            }
        }
    }
}
