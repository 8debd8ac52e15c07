/*
 * Builds podcast suggestions from show searches seeded by the user's subscriptions. recommend
 * takes up to four seeds and loads each seed's page. From the page it derives up to three queries:
 * the author plus two keyword pairs from keywords. It runs these searches concurrently, drops
 * shows already followed, and passes the per-seed results to rank, which builds one overall shelf
 * and one shelf per seed. The result sits in a single in-memory slot for six hours, keyed by the
 * seeds and followed shows. similarTo repeats the query derivation for one page, without ranking
 * or caching, and page or search failures become empty results.
 */
package com.drameto.data.podcasts

import com.drameto.i18n.Tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Recomendações de podcasts semelhantes aos que o usuário segue, achados por busca.
 *
 * Para cada assinatura considerada rodamos até 3 buscas: pelo AUTOR e por palavras-chave do
 * título, da descrição e dos episódios. A recomendação ranqueia pelo que aparece em vários
 * resultados: o que cruza mais buscas fica em cima.
 *
 * Matching é por [PodcastShow.browseId].
 */
object PodcastRecommender {
    /** Quantas assinaturas a gente considera. Menos sugeridores = menos buscas. */
    private const val SEEDS = 4

    /** Quantos sugeridos no máximo por prateleira. */
    private const val PER_SHELF = 12

    /** E no "recomendado pra você" (tudo o que cruzou, ranqueado). */
    private const val OVERALL = 24

    /** Cache do último cálculo: (quando, (assinaturas consideradas, prateleiras)). */
    private var cached: Pair<Long, Pair<Set<String>, List<Shelf>>>? = null

    /** Validade do cache: 6 horas. */
    private const val CACHE_MS = 6L * 60 * 60 * 1000

    /**
     * Uma prateleira de sugestões. [because] é a assinatura que gerou o bloco
     * (null no "recomendado pra você").
     */
    data class Shelf(
        val title: String,
        val shows: List<PodcastShow>,
        val because: PodcastShow? = null,
    )

    /**
     * As prateleiras. Vazio sem assinaturas. Caro (rede), por isso roda em [Dispatchers.IO];
     * o resultado fica em cache enquanto as assinaturas não mudam e o cache não vence.
     */
    suspend fun recommend(now: Long = System.currentTimeMillis()): List<Shelf> = withContext(Dispatchers.IO) {
        val seeds = Podcasts.seeds().take(SEEDS)
        if (seeds.isEmpty()) return@withContext emptyList()
        val seedIds = seeds.mapTo(HashSet()) { it.browseId }
        /**
         * Seed ids and "f:"-prefixed subscription ids share one set, so a change in either the
         * chosen seeds or the follow list makes the key differ and forces a recompute.
         */
        val followedKey = seedIds + Podcasts.subscriptions.value.mapTo(HashSet()) { "f:${it.browseId}" }
        cached?.let { (at, state) ->
            if (now - at < CACHE_MS && state.first == followedKey) return@withContext state.second
        }

        /**
         * Unlike seedIds, this covers every subscription, not just the first SEEDS.
         */
        val followed = Podcasts.subscriptions.value.mapTo(HashSet()) { it.browseId }
        val leads = coroutineScope {
            seeds.map { seed ->
                async {
                    // Buscar pelo AUTOR e por palavras-chave do título, da descrição e dos
                    // episódios do próprio show; sem a página, vale o que a assinatura tem.
                    val page = runCatching { Podcasts.show(seed.browseId) }.getOrNull()
                    // If the page fetch fails, the seed's own data is used and epTitles stays
                    // empty, so a keyword must then appear in both the title and the description
                    // to pass the two-text rule.
                    val shown = page?.show ?: seed
                    val epTitles = (page?.episodes ?: emptyList()).take(25).map { it.title }
                    val words = keywords(listOfNotNull(shown.title, shown.description) + epTitles)
                    // Example: author "Jane" and words [a, b, c, d] give the queries "Jane", "a b"
                    // and "c d". With two or fewer words the second pair is blank and dropped, and
                    // distinct removes a pair that equals the author.
                    val queries = listOfNotNull(
                        shown.author.takeIf {
                            // An author identical to the title would only repeat a title search,
                            // so it is skipped.
                            it.isNotBlank() && !it.equals(shown.title, ignoreCase = true)
                        },
                        words.take(2).joinToString(" ").takeIf { it.isNotBlank() },
                        words.drop(2).take(2).joinToString(" ").takeIf { it.isNotBlank() },
                    ).distinct()
                    // Each search catches its own failure as an empty list, so one bad query
                    // neither cancels its siblings nor fails recommend.
                    val found = queries.map { q ->
                        async { runCatching { Podcasts.searchShows(q) }.getOrDefault(emptyList()) }
                    }.awaitAll()
                    // Flattening keeps query order: author results come before keyword results,
                    // and rank uses these indexes as tie-break positions.
                    val relacionados = found.flatten()
                        .filter { it.browseId !in followed && it.browseId != seed.browseId }
                        .distinctBy { it.browseId }
                    shown to relacionados
                }
            }.awaitAll()
        }

        /**
         * Each seed's list has dropped only that seed, so this also removes every other seed and
         * keeps all seeds off the shelves.
         */
        val shelves = rank(leads.map { (seed, list) ->
            seed to list.filter { it.browseId !in seedIds }
        })
        /**
         * The age is stamped with the caller's now, which is the same value the next call's age
         * check compares against.
         */
        cached = now to (followedKey to shelves)
        shelves
    }

    /**
     * Shows parecidos com [page]: as mesmas buscas das prateleiras (autor e palavras-chave
     * do título, da descrição e dos episódios), sem o próprio show e sem os já seguidos.
     * Devolve até [OVERALL] shows.
     */
    suspend fun similarTo(page: PodcastShowPage): List<PodcastShow> =
        withContext(Dispatchers.IO) {
            val show = page.show
            val followed = Podcasts.subscriptions.value.mapTo(HashSet()) { it.browseId }
            val titles = page.episodes.take(25).map { it.title }
            val words = keywords(listOfNotNull(show.title, show.description) + titles)
            val queries = listOfNotNull(
                show.author.takeIf { it.isNotBlank() && !it.equals(show.title, ignoreCase = true) },
                words.take(2).joinToString(" ").takeIf { it.isNotBlank() },
                words.drop(2).take(2).joinToString(" ").takeIf { it.isNotBlank() },
            ).distinct()
            // Unlike recommend, no page is fetched here; the given page's episodes feed the
            // keywords directly.
            val found = coroutineScope {
                queries.map { q ->
                    async { runCatching { Podcasts.searchShows(q) }.getOrDefault(emptyList()) }
                }.awaitAll()
            }
            // There is no voting here: order is query order, then each search's own order, and
            // only the first copy of a show is kept.
            found.flatten()
                .filter { it.browseId != show.browseId && it.browseId !in followed }
                .distinctBy { it.browseId }
                .take(OVERALL)
        }

    /**
     * Ranqueia buscas (seed → achados): conta em quantas listas cada show aparece; num
     * empate, vence quem apareceu mais cedo nos resultados. O geral vira "Recommended for
     * you"; cada seed ganha uma prateleira com os achados ainda não usados. Puro.
     */
    internal fun rank(leads: List<Pair<PodcastShow, List<PodcastShow>>>): List<Shelf> {
        // Each list was already distinct by browseId, so a show gains at most one vote per list,
        // and votes equals the number of seeds that led to it.
        val votos = HashMap<String, Int>()
        val posicao = HashMap<String, Int>()
        val porId = HashMap<String, PodcastShow>()
        for ((_, achados) in leads) {
            achados.forEachIndexed { i, s ->
                votos[s.browseId] = (votos[s.browseId] ?: 0) + 1
                // Holds the smallest index seen across all lists; a show's first sighting stores
                // its own index.
                posicao[s.browseId] = minOf(posicao[s.browseId] ?: i, i)
                // The first copy seen stands for the show in the overall shelf.
                porId.putIfAbsent(s.browseId, s)
            }
        }
        // Example: A at index 3 in one list and index 0 in another gets votes 2 and position 0,
        // while B seen once at index 0 gets votes 1, so A ranks first. A full tie on both keys
        // keeps the HashMap's iteration order.
        val geral = porId.values
            .sortedWith(
                compareByDescending<PodcastShow> { votos[it.browseId] }
                    .thenBy { posicao[it.browseId] },
            )
            .take(OVERALL)
        // usados is shared across seeds in leads order, so a show placed on an earlier seed's
        // shelf never appears on a later one, though it may also be on the overall shelf.
        val usados = HashSet<String>()
        // The filter marks every found show as used before take cuts the list to PER_SHELF, so
        // shows past the cut are withheld from later shelves too.
        val prateleiras = leads.mapNotNull { (seed, achados) ->
            val shows = achados
                .filter { usados.add(it.browseId) }
                .take(PER_SHELF)
            if (shows.isEmpty()) null else Shelf(
                Tr.f("Because you follow {0}", seed.title),
                shows,
                seed,
            )
        }
        // The overall shelf comes first, and only if anything was found at all; with no finds the
        // result is empty.
        return (if (geral.isEmpty()) emptyList()
        else listOf(Shelf(Tr.t("Recommended for you"), geral))) + prateleiras
    }

    /**
     * Palavras-chave dos textos (títulos de episódios, descrição, nome do show).
     * Entram palavras com 4+ caracteres, sem dígitos e fora de [STOP]; cada texto conta uma
     * vez por palavra e só fica o que aparece em 2+ textos.
     * Ranquear: quantos TEXTOS usam a palavra; no desempate, palavra mais longa.
     * Puro e testável. Separadas por qualquer coisa que não seja letra/número, pra pegar
     * palavras com acento ("também") inteiras em vez de cortadas.
     */
    internal fun keywords(texts: List<String>, limit: Int = 4): List<String> {
        // Counts how many texts contain each lowercased word, not how many times it occurs.
        val textos = HashMap<String, Int>()
        val forma = HashMap<String, String>()
        for (t in texts) {
            // Splits on runs of anything but letters and digits, so "Café, história!" yields
            // "Café", "história" and an empty piece, which the length filter drops.
            t.split(Regex("[^\\p{L}\\p{N}]+"))
                .filter { it.length >= 4 && it.none(Char::isDigit) }
                .map { it.lowercase() }
                .filter { it !in STOP }
                .distinct()
                .forEach { w ->
                    textos[w] = (textos[w] ?: 0) + 1
                    forma.putIfAbsent(w, w)
                }
        }
        // Example: "Brazilian Jazz Hour", "jazz from brazil" and "Brazilian jazz legends" give
        // jazz=3 and brazilian=2, with the rest under two texts or in STOP, so the result is
        // [jazz, brazilian].
        return textos.entries
            .filter { it.value >= 2 }
            .sortedWith(
                compareByDescending<Map.Entry<String, Int>> { it.value }
                    .thenByDescending { it.key.length },
            )
            .take(limit)
            .map { forma.getValue(it.key) }
    }

    /** Palavras que não dizem nada do assunto (EN/PT/ES, em minúsculo). */
    private val STOP = setOf(
        // EN
        "that", "this", "with", "from", "have", "your", "about", "what", "when", "they",
        "their", "there", "will", "more", "been", "were", "into", "than", "then", "also",
        "episode", "episodes", "podcast", "podcasts", "show", "welcome", "weekly", "every",
        "host", "hosts", "season", "part", "talk", "talks", "week", "best", "new", "live",
        // PT
        "para", "como", "mais", "mas", "que", "uma", "uns", "umas", "dos", "das",
        "nos", "nas", "com", "por", "pelo", "pela", "pelos", "pelas", "seu", "sua",
        "seus", "suas", "isso", "isto", "esse", "essa", "este", "esta", "entre", "sobre",
        "ainda", "onde", "quem", "quando", "episódio", "episodio", "episódios", "episodios",
        "programa", "podcast", "ouça", "cada", "todos", "todas", "semana", "aqui",
        // ES
        "pero", "porque", "sobre", "desde", "hasta", "este", "esta", "estos", "estas",
        "cada", "todos", "todas", "capítulo", "capitulo",
    )
}
