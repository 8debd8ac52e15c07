/*
 * Stand-in for YouTube Music's catalogue (the data behind music.youtube.com's InnerTube API):
 * the few artists, albums, playlists, songs, music videos, moods and podcast shows (with their
 * episodes) that the catalogue stand-in server (CatalogueServer) answers from. Only the server
 * uses it; the app never sees this file.
 */
package stubs.catalogue

/** One artist of the stand-in catalogue. */
data class Artist(val id: String, val name: String, val about: String, val subscribers: String, val monthly: String)

/** An album, EP or single; [playlistId] is its OLAK id, as the service pairs each MPRE id with one. */
data class Album(
    val id: String,
    val playlistId: String,
    val title: String,
    val artist: Artist,
    val kind: String,
    val year: Int,
    val songs: List<Track>,
)

/** A song or music video; [counterpart] is the id of its twin (the video of a song, the song of a video).
 *  A [refused] one is listed, but its player answer refuses to play it. An [unlisted] one's list rows
 *  give no length (its watch queue entry and player answer do). A [whole] one's media runs its full
 *  length instead of the short tone (Spotify matches a song by it, for its Canvas; a crossfade of up
 *  to 6 s into it reaches full level). */
data class Track(
    val id: String,
    val title: String,
    val artistId: String,
    val seconds: Int,
    val tone: Double,
    val video: Boolean = false,
    val explicit: Boolean = false,
    val plays: String = "1.2M plays",
    val counterpart: String? = null,
    val loudnessDb: Double = -6.5,
    val refused: Boolean = false,
    val unlisted: Boolean = false,
    val whole: Boolean = false,
)

/**
 * A podcast show: [id] is its MPSP browse id, which also stands as the episodes' channel (the
 * service names a podcast channel by its show). [topic] is what a topic search finds it by.
 */
data class Show(val id: String, val title: String, val host: String, val about: String, val topic: String, val episodes: List<Episode>) {
    val channel get() = Artist(id, title, about, "", "")
}

/** One episode of a show: a video with its own tone like the songs, its date and show notes. */
data class Episode(val track: Track, val published: String, val notes: String)

/** A playlist: VL + [id] is its browse id. */
data class Playlist(val id: String, val title: String, val author: String, val trackIds: List<String>)

/** A mood or genre button and the playlists its page shows. */
data class Mood(val title: String, val params: String, val section: String, val playlistIds: List<String>, val colour: Long)

/** The catalogue: everything the stand-in server answers from. */
object Catalogue {
    val artists = listOf(
        Artist("UCstubAriaVale00000000001", "Aria Vale", "Aria Vale writes slow harbour songs with glass harmonies.", "1.2M subscribers", "3.4M monthly audience"),
        Artist("UCstubNorthboundEcho00002", "Northbound Echo", "Northbound Echo is a three-piece synth band from the far north.", "540K subscribers", "1.1M monthly audience"),
        Artist("UCstubKitoMarlow000000003", "Kito Marlow", "Kito Marlow makes bright sun-soaked pop.", "2.8M subscribers", "9.9M monthly audience"),
        // Pop artists new to a listener of the two above, two songs each: enough for a Discover mix.
        Artist("UCstubJuniperLane00000004", "Juniper Lane", "Juniper Lane sings breezy bedroom pop.", "88K subscribers", "240K monthly audience"),
        Artist("UCstubMinaSolace000000005", "Mina Solace", "Mina Solace makes dreamy pop on old keyboards.", "150K subscribers", "410K monthly audience"),
        Artist("UCstubTheMarigolds0000006", "The Marigolds", "The Marigolds are a jangly pop quartet.", "61K subscribers", "190K monthly audience"),
        Artist("UCstubFelixArden000000007", "Felix Arden", "Felix Arden writes warm piano pop.", "230K subscribers", "700K monthly audience"),
    )

    private val aria = artists[0]
    private val north = artists[1]
    private val kito = artists[2]

    val tracks = listOf(
        Track("stubSong001", "Glass Harbour", aria.id, 201, 440.0, counterpart = "stubVideo01"),
        Track("stubSong002", "Tidewater", aria.id, 187, 494.0, whole = true),
        Track("stubSong003", "Salt Lines", aria.id, 224, 523.3, explicit = true, whole = true),
        Track("stubSong004", "Lighthouse Keeper", aria.id, 245, 587.3),
        Track("stubSong005", "Lanterns", aria.id, 176, 659.3, plays = "880K plays"),
        Track("stubSong006", "Cold Signal", north.id, 213, 349.2, counterpart = "stubVideo02"),
        Track("stubSong007", "Aurora Relay", north.id, 232, 392.0, unlisted = true),
        Track("stubSong008", "Permafrost", north.id, 198, 415.3),
        Track("stubSong009", "Sun Bureau", kito.id, 189, 698.5, plays = "12M plays"),
        Track("stubSong010", "Paper Kites", kito.id, 204, 740.0),
        Track("stubSong011", "Golden Hour Office", kito.id, 177, 784.0, explicit = true),
        Track("stubSong012", "Lemonade Weather", kito.id, 215, 830.6),
        Track("stubSong013", "Borrowed Light", aria.id, 193, 622.3, refused = true, unlisted = true),
        Track("stubSong014", "Meadow Radio", artists[3].id, 196, 880.0),
        Track("stubSong015", "Bicycle Summer", artists[3].id, 181, 932.3),
        Track("stubSong016", "Honey Static", artists[4].id, 207, 987.8),
        Track("stubSong017", "Daydream Avenue", artists[4].id, 172, 1046.5),
        Track("stubSong018", "Postcard Skies", artists[5].id, 188, 1108.7),
        Track("stubSong019", "Orange Sherbet", artists[5].id, 169, 1174.7),
        Track("stubSong020", "Velvet Tram", artists[6].id, 203, 1244.5),
        Track("stubSong021", "Open Windows", artists[6].id, 185, 1318.5),
        Track("stubVideo01", "Glass Harbour", aria.id, 203, 440.0, video = true, plays = "4.1M views", counterpart = "stubSong001"),
        Track("stubVideo02", "Cold Signal", north.id, 214, 349.2, video = true, plays = "310K views", counterpart = "stubSong006"),
        // A music video with no album version: it plays as a video (SponsorBlock applies).
        Track("stubVideo03", "Harbour Sessions", aria.id, 190, 466.2, video = true, plays = "96K views"),
        // A full-length concert video (21 min), long enough that the app keeps where it was left.
        Track("stubVideo04", "Quayside Concert (Full Set)", aria.id, 1260, 277.2, video = true, plays = "41K views", whole = true),
    )

    /** Podcast shows, each with its episodes newest first (episodes are in no song list). */
    val shows = listOf(
        show("MPSPPLstubTidePool", "The Tide Pool", "Mara Quill", "Science",
            "Short talks about the creatures living between high and low water.",
            ep("stubEpis001", "Barnacles Never Sleep", "Mar 12, 2026", 2460, 261.6, "Why barnacles feed with their feet."),
            ep("stubEpis002", "The Octopus Escape Artist", "Mar 5, 2026", 2890, 293.7, "Tales of octopuses leaving their tanks."),
            ep("stubEpis003", "Kelp Forests at Night", "Feb 26, 2026", 3725, 329.6, "A night dive through the kelp."),
            ep("stubEpis004", "Starfish Arithmetic", "Feb 19, 2026", 2105, 370.0, "Counting arms and regrowing them."),
            ep("stubEpis005", "Salt and Sun", "Feb 12, 2026", 1930, 392.0, "How rock pools survive a hot afternoon.")),
        show("MPSPPLstubOldMaps", "Old Maps Hour", "Tobias Fenn", "History",
            "Stories behind the maps that got the world wrong.",
            ep("stubEpis006", "The Island That Wasn't", "Mar 10, 2026", 3320, 220.0, "A phantom island that stayed on charts for centuries."),
            ep("stubEpis007", "Mountains of Kong", "Mar 3, 2026", 2995, 246.9, "A mountain range drawn from hearsay.")),
        show("MPSPPLstubSignalNoise", "Signal and Noise", "Dee Okafor", "Technology",
            "Two engineers take apart the gadgets on their desks.",
            ep("stubEpis008", "Inside a Radio Clock", "Mar 11, 2026", 2710, 466.2, "How a clock hears the time from far away."),
            ep("stubEpis009", "Why Chargers Whine", "Mar 4, 2026", 2275, 554.4, "Coil whine, explained.")),
        // A second show by The Tide Pool's host, so a search by host finds a show like it.
        show("MPSPPLstubShorebird", "Shorebird Notes", "Mara Quill", "Nature",
            "Field recordings and stories from the birds of the shore.",
            ep("stubEpis010", "Sandpipers at Dawn", "Mar 8, 2026", 1840, 415.3, "Following a flock along the waterline.")),
    )

    private fun ep(id: String, title: String, published: String, seconds: Int, tone: Double, notes: String) =
        Episode(Track(id, title, "", seconds, tone, video = true, plays = ""), published, notes)

    /** A show whose episodes name it as their channel. */
    private fun show(id: String, title: String, host: String, topic: String, about: String, vararg episodes: Episode) =
        Show(id, title, host, about, topic, episodes.map { it.copy(track = it.track.copy(artistId = id)) })

    fun show(id: String) = shows.firstOrNull { it.id == id }
    fun episode(videoId: String) = shows.flatMap { it.episodes }.firstOrNull { it.track.id == videoId }
    fun showOf(t: Track) = shows.firstOrNull { s -> s.episodes.any { it.track.id == t.id } }

    fun track(id: String) = tracks.firstOrNull { it.id == id } ?: episode(id)?.track
    fun artist(id: String) = artists.firstOrNull { it.id == id } ?: show(id)?.channel

    val albums = listOf(
        Album("MPREb_stubGlassHarbour", "OLAK5uy_stubGlassHarbour", "Glass Harbour", aria, "Album", 2023,
            listOf(track("stubSong001")!!, track("stubSong002")!!, track("stubSong003")!!, track("stubSong004")!!, track("stubVideo01")!!)),
        Album("MPREb_stubLanterns", "OLAK5uy_stubLanterns", "Lanterns", aria, "Single", 2025, listOf(track("stubSong005")!!)),
        Album("MPREb_stubColdSignal", "OLAK5uy_stubColdSignal", "Cold Signal", north, "EP", 2024,
            listOf(track("stubSong006")!!, track("stubSong007")!!, track("stubSong008")!!)),
        Album("MPREb_stubSunBureau", "OLAK5uy_stubSunBureau", "Sun Bureau", kito, "Album", 2026,
            listOf(track("stubSong009")!!, track("stubSong010")!!, track("stubSong011")!!, track("stubSong012")!!)),
    )

    /** The album a song sits on (music videos sit on none). */
    fun albumOf(track: Track) = albums.firstOrNull { a -> !track.video && a.songs.any { it.id == track.id } }

    val playlists = listOf(
        Playlist("PLstubEveningDrive", "Evening Drive", "Klang Stand-in",
            listOf("stubSong006", "stubSong001", "stubSong009", "stubSong007", "stubSong002", "stubSong010", "stubSong004", "stubSong012", "stubSong008", "stubSong005")),
        Playlist("PLstubFocusTones", "Focus Tones", "Klang Stand-in", listOf("stubSong008", "stubSong004", "stubSong007", "stubSong002")),
        Playlist("PLstubSunnyPop", "Sunny Pop", "Klang Stand-in", listOf("stubSong009", "stubSong010", "stubSong012", "stubSong011", "stubSong005")),
        Playlist("PLstubMusicVideos", "Music Videos", "Klang Stand-in", listOf("stubVideo01", "stubVideo02")),
    ) + artists.map { a -> Playlist("PLstubTop_" + a.id.takeLast(4), "${a.name}: top songs", a.name, tracks.filter { it.artistId == a.id && !it.video }.map { it.id }) }

    fun playlist(id: String): Playlist? {
        playlists.firstOrNull { it.id == id }?.let { return it }
        albums.firstOrNull { it.playlistId == id }?.let { a -> return Playlist(a.playlistId, a.title, a.artist.name, a.songs.map { it.id }) }
        // A radio mix (RDAMVM<videoId>) is the song's watch queue.
        if (id.startsWith("RDAMVM")) track(id.removePrefix("RDAMVM"))?.let { seed ->
            return Playlist(id, "Mix - ${seed.title}", "YouTube Music", queueFor(seed).map { it.id })
        }
        return null
    }

    fun topSongsOf(artist: Artist) = playlists.first { it.id == "PLstubTop_" + artist.id.takeLast(4) }

    val moods = listOf(
        Mood("Chill", "ggMPOg1uX1lMbVZmbzl6NlJ3", "Moods & moments", listOf("PLstubEveningDrive", "PLstubFocusTones"), 0xFF3D7AB8),
        Mood("Focus", "ggMPOg1uX2pKZmxMVzB4bjRH", "Moods & moments", listOf("PLstubFocusTones"), 0xFF6B4FA0),
        Mood("Feel good", "ggMPOg1uX0pGaTB2RlN1b1Ny", "Moods & moments", listOf("PLstubSunnyPop", "PLstubEveningDrive"), 0xFFD9822B),
        Mood("Pop", "ggMPOg1uX1BvcG9wcG9wcG9w", "Genres", listOf("PLstubSunnyPop"), 0xFFE0467C),
        Mood("Electronic", "ggMPOg1uX0VsZWN0cm9uaWNz", "Genres", listOf("PLstubFocusTones", "PLstubMusicVideos"), 0xFF2E9E8F),
    )

    /**
     * The up-next queue the service builds for a seed: the seed, then the rest of its artist's
     * songs, then everyone else's, rotated by the seed so each seed gets its own order.
     */
    fun queueFor(seed: Track): List<Track> {
        // An episode's queue is the rest of its show.
        showOf(seed)?.let { s -> return listOf(seed) + s.episodes.map { it.track }.filter { it.id != seed.id } }
        val songs = tracks.filter { !it.video && it.id != seed.id && it.id != seed.counterpart }
        val same = songs.filter { it.artistId == seed.artistId }
        val others = songs.filter { it.artistId != seed.artistId }
        val shift = if (others.isEmpty()) 0 else seed.id.hashCode().mod(others.size)
        return listOf(seed) + same + others.drop(shift) + others.take(shift)
    }

    /** Text search: every word of the query must appear in the item's words. */
    fun matches(query: String, vararg fields: String?): Boolean {
        val hay = fields.filterNotNull().joinToString(" ").lowercase()
        val words = query.lowercase().split(Regex("\\W+")).filter { it.isNotBlank() }
        return words.isNotEmpty() && words.all { it in hay }
    }

    fun duration(seconds: Int) = "%d:%02d".format(seconds / 60, seconds % 60)
}
