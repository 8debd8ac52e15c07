/*
 * The Podcasts page: the shows the listener follows with their newest episodes, the audiobooks
 * under way (newest first), shows recommended from the ones followed and popular audiobooks to
 * start, then YouTube Music's podcast Home (popular episodes, shows, and two topic rails that turn a step
 * on each visit). The Home loads once per visit of the page; a failed load offers a retry.
 */
package com.drameto.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.audiobooks.Audiobooks
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.PodcastRecommender
import com.drameto.data.podcasts.PodcastShow
import com.drameto.data.podcasts.Podcasts
import com.drameto.data.podcasts.homeScope
import com.drameto.data.podcasts.latestFromSubscriptions
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Episodes of the popular list shown before the rest is left out. */
private const val POPULAR_SHOWN = 8

/** Newest episodes taken from each followed show for "New episodes from your shows". */
private const val LATEST_PER_SHOW = 3

/** The page's own shelves, each empty when its load fails. */
internal class PodcastExtras(
    val latest: List<PodcastEpisode>,
    val recommended: List<PodcastRecommender.Shelf>,
    val books: List<Audiobooks.Book>,
)

/** New episodes from the shows followed, shows recommended from them, and popular audiobooks. */
internal suspend fun podcastExtras(): PodcastExtras = coroutineScope {
    val latest = async { attempt { latestFromSubscriptions(LATEST_PER_SHOW) }.getOrDefault(emptyList()) }
    val recommended = async { attempt { PodcastRecommender.recommend() }.getOrDefault(emptyList()) }
    val books = async { attempt { Audiobooks.popular() }.getOrDefault(emptyList()) }
    PodcastExtras(latest.await().take(POPULAR_SHOWN), recommended.await(), books.await())
}

@Composable
fun PodcastsPage() {
    val nav = LocalNav.current
    val shows by Podcasts.subscriptions.collectAsState()
    val books by Audiobooks.progress.collectAsState()
    val progress = Podcasts.progress.collectAsState()
    // Bumped by the retry button, which starts the load again.
    var tries by remember { mutableIntStateOf(0) }
    // Null while loading.
    val home by produceState<Result<Podcasts.Home>?>(null, tries) {
        value = null
        value = attempt { homeScope() }
    }
    val reading = remember(books) { booksInProgress(books) }
    // Loaded again when the followed shows change; null while loading.
    val extras by produceState<PodcastExtras?>(null, shows, tries) { value = podcastExtras() }
    LazyColumn(Modifier.fillMaxSize(), rememberPageList(Page.Podcasts)) {
        item(key = "title") {
            Text(
                "Podcasts",
                Modifier.padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 8.dp),
                color = K.ink, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold,
            )
        }
        if (shows.isNotEmpty()) item(key = "yours") {
            CardShelf("Your shows", shows.map { showCard(it, nav) })
        }
        extras?.latest?.takeIf { it.isNotEmpty() }?.let { latest ->
            item(key = "latest-title") { SectionHeading("New episodes from your shows") }
            val rows = latest.map { Podcasts.Mine(it, null, 0L) }
            items(rows.size, key = { "l-" + latest[it].videoId }) { i ->
                YourEpisodesItem(rows, nav, latest, progress)(this, i)
            }
        }
        if (reading.isNotEmpty()) item(key = "books") {
            CardShelf("Audiobooks you're listening to", reading.map { bookCard(it, nav) })
        }
        extras?.recommended?.forEach { shelf ->
            item(key = "rec-" + shelf.title) { CardShelf(shelf.title, shelf.shows.map { showCard(it, nav) }) }
        }
        extras?.books?.takeIf { it.isNotEmpty() }?.let { start ->
            item(key = "books-start") {
                CardShelf("Audiobooks to start", start.map { b ->
                    Card(key = "start-" + b.id, name = b.title, sub = b.author, cover = b.coverUrl, onOpen = { nav.open(Page.Book(b.id)) })
                })
            }
        }
        val loaded = home
        when {
            loaded == null -> item(key = "loading") { EmptyHint("Loading podcasts…") }
            loaded.isFailure -> item(key = "failed") {
                Box(Modifier.padding(horizontal = 24.dp)) {
                    PillButton("Couldn't load podcasts. Try again") { tries++ }
                }
            }
            else -> homeItems(loaded.getOrThrow(), nav, progress)
        }
        item(key = "end") { Spacer(Modifier.height(80.dp)) }
    }
}

private fun LazyListScope.homeItems(home: Podcasts.Home, nav: Nav, progress: androidx.compose.runtime.State<Map<String, Podcasts.Progress>>) {
    val popular = home.popular.take(POPULAR_SHOWN)
    if (popular.isNotEmpty()) {
        item(key = "popular-title") { SectionHeading("Popular episodes") }
        // The rows are Your Episodes' rows, each episode as an item of its own.
        val rows = popular.map { Podcasts.Mine(it, null, 0L) }
        items(rows.size, key = { "p-" + popular[it].videoId }) { i ->
            YourEpisodesItem(rows, nav, popular, progress)(this, i)
        }
    }
    if (home.shows.isNotEmpty()) item(key = "shows") {
        CardShelf("Shows", home.shows.map { showCard(it, nav) })
    }
    home.searched.forEach { (topic, shows) ->
        item(key = "topic-$topic") { CardShelf(topic, shows.map { showCard(it, nav) }) }
    }
}

/** A show's card: opens its page, right click for its menu. */
internal fun showCard(show: PodcastShow, nav: Nav) = Card(
    key = show.browseId,
    name = show.title,
    sub = show.author,
    cover = show.thumbnailUrl,
    onOpen = { nav.open(Page.Show(show.browseId)) },
    onMenu = { at -> openShowMenu(show, at, nav) },
)

private fun bookCard(p: Audiobooks.Progress, nav: Nav) = Card(
    key = "book-" + p.bookId,
    name = p.title,
    sub = p.author,
    cover = Audiobooks.Book(p.bookId, p.title, p.author).coverUrl,
    onOpen = { nav.open(Page.Book(p.bookId)) },
)
