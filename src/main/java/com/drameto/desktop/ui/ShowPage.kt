/*
 * A podcast show's page: its picture, title, host and description, then its episodes, newest
 * first as YouTube Music lists them, with "More episodes" while the show has further pages, then
 * shows similar to it. The
 * page and its extra episodes reset when another show is opened.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drameto.data.podcasts.PodcastEpisode
import com.drameto.data.podcasts.PodcastRecommender
import com.drameto.data.podcasts.PodcastShow
import com.drameto.data.podcasts.PodcastShowPage
import com.drameto.data.podcasts.Podcasts
import com.drameto.desktop.Cover
import kotlinx.coroutines.launch

@Composable
fun ShowPage(browseId: String) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val progress = Podcasts.progress.collectAsState()
    // Bumped by the retry button, which starts the load again.
    var tries by remember(browseId) { mutableIntStateOf(0) }
    // Episodes from later pages, the token of the page after them, and whether one is loading.
    val more = remember(browseId) { mutableStateOf<List<PodcastEpisode>>(emptyList()) }
    val token = remember(browseId) { mutableStateOf<String?>(null) }
    val paging = remember(browseId) { mutableStateOf(false) }
    // Null while loading. The first page's token starts the paging; later pages move it on.
    val page by produceState<Result<PodcastShowPage>?>(null, browseId, tries) {
        value = null
        value = attempt { Podcasts.show(browseId) }.onSuccess {
            Podcasts.refreshCover(it.show)
            more.value = emptyList()
            token.value = it.continuation
        }
    }
    val loaded = page?.getOrNull()
    // Shows like this one, found once the page is in.
    val similar by produceState<List<PodcastShow>>(emptyList(), loaded) {
        value = loaded?.let { PodcastRecommender.similarTo(it) }.orEmpty()
    }
    LazyColumn(Modifier.fillMaxSize(), rememberPageList(Page.Show(browseId))) {
        val result = page
        when {
            result == null -> item(key = "loading") { EmptyHint("Loading the show…") }
            loaded == null -> item(key = "failed") {
                Box(Modifier.padding(24.dp)) { PillButton("Couldn't load this show. Try again") { tries++ } }
            }
            else -> {
                item(key = "head") { ShowHeader(loaded) }
                val shown = loaded.episodes + more.value
                val rows = shown.map { Podcasts.Mine(it, null, 0L) }
                if (shown.isEmpty()) item(key = "empty") { EmptyHint("This show has no episodes yet.") }
                items(shown.size, ShowPageKey({ _, e -> "e-" + (e as PodcastEpisode).videoId }, shown)) { i ->
                    YourEpisodesItem(rows, nav, shown, progress)(this, i)
                }
                val next = token.value
                if (next != null) item(key = "more") {
                    Box(Modifier.padding(24.dp)) {
                        PillButton(if (paging.value) "Loading…" else "More episodes") {
                            if (!paging.value) {
                                paging.value = true
                                scope.launch { loadMoreEpisodes(loaded.show, next, more, token, paging) }
                            }
                        }
                    }
                }
            }
        }
        if (similar.isNotEmpty()) item(key = "similar") { CardShelf("Similar shows", similar.map { showCard(it, nav) }) }
        item(key = "end") { Spacer(Modifier.height(80.dp)) }
    }
}

/** The show's picture beside its title, host and description. */
@Composable
private fun ShowHeader(page: PodcastShowPage) {
    val show = page.show
    Row(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Cover(show.thumbnailUrl, 192.dp, RoundedCornerShape(K.corner))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Podcast", color = K.ink2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(show.title, color = K.ink, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 38.sp)
            if (show.author.isNotBlank()) Text(show.author, color = K.ink2, fontSize = 15.sp)
            show.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = K.ink3, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
