/*
 * The settings store: every setting as process-wide StateFlows (the whole SettingsState and one
 * flow per group), changed through the update functions and kept as JSON under the key "state" of
 * the sealed preferences store "settings" (KlangPrefs). init loads that store; until then the
 * flows hold the defaults and changes stay in memory. Each change is written at once. Synced
 * values come in through applySharedFromSync, path by path.
 */
package com.drameto.data.settings

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import com.drameto.data.storage.KlangPrefs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The app's settings. */
object AppSettings {

    /** Most recent searches kept. */
    private const val MAX_RECENT_SEARCHES = 20

    /** Android's NetworkCapabilities.NET_CAPABILITY_NOT_METERED. */
    private const val NOT_METERED = 11

    /**
     * Writes every field, defaults included, so the flattened state names every path; reads skip
     * keys this build doesn't know.
     */
    val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    private var context: Context? = null
    private var prefs: SharedPreferences? = null

    private val _state = MutableStateFlow(SettingsState())
    val state: StateFlow<SettingsState> = _state.asStateFlow()

    private val _ui = MutableStateFlow(_state.value.ui)
    val ui: StateFlow<InterfaceSettings> = _ui.asStateFlow()
    private val _playback = MutableStateFlow(_state.value.playback)
    val playback: StateFlow<PlaybackSettings> = _playback.asStateFlow()
    private val _lyrics = MutableStateFlow(_state.value.lyrics)
    val lyrics: StateFlow<LyricsSettings> = _lyrics.asStateFlow()
    private val _library = MutableStateFlow(_state.value.library)
    val library: StateFlow<LibrarySettings> = _library.asStateFlow()
    private val _sound = MutableStateFlow(_state.value.sound)
    val sound: StateFlow<SoundSettings> = _sound.asStateFlow()
    private val _equalizer = MutableStateFlow(_state.value.equalizer)
    val equalizer: StateFlow<EqualizerSettings> = _equalizer.asStateFlow()
    private val _recentSearches = MutableStateFlow(_state.value.recentSearches)
    val recentSearches: StateFlow<List<String>> = _recentSearches.asStateFlow()

    /**
     * Loads the stored settings. A missing or undecodable value leaves the defaults. Calling it
     * again (another context) reloads from that context's store.
     */
    @Synchronized
    fun init(context: Context) {
        this.context = context
        val p = KlangPrefs.get(context, "settings").also { prefs = it }
        val stored = p.getString("state", null)
        publish(
            stored?.let { runCatching { json.decodeFromString(SettingsState.serializer(), it) }.getOrNull() }
                ?: SettingsState(),
        )
    }

    fun updateUi(change: (InterfaceSettings) -> InterfaceSettings) = update { it.copy(ui = change(it.ui)) }
    fun updatePlayback(change: (PlaybackSettings) -> PlaybackSettings) =
        update { it.copy(playback = change(it.playback)) }
    fun updateLyrics(change: (LyricsSettings) -> LyricsSettings) = update { it.copy(lyrics = change(it.lyrics)) }
    fun updateLibrary(change: (LibrarySettings) -> LibrarySettings) = update { it.copy(library = change(it.library)) }
    fun updateEqualizer(change: (EqualizerSettings) -> EqualizerSettings) =
        update { it.copy(equalizer = change(it.equalizer)) }

    /** The autoplay switch of the playback settings. */
    var autoplay: Boolean
        get() = _playback.value.autoplay
        set(on) = updatePlayback { it.copy(autoplay = on) }

    /** Picks the lyrics source for one song; null goes back to the automatic choice. */
    fun setLyricsSource(videoId: String, source: LyricsSource?) = updateLyrics {
        it.copy(chosen = if (source == null) it.chosen - videoId else it.chosen + (videoId to source))
    }

    /**
     * Stores one song's lyrics offset. A stored offset overrides the lyrics' own automatic one, so
     * 0 is kept only when [hasAutoOffset] says there is one to override; otherwise 0 removes the
     * entry.
     */
    fun setLyricsOffset(videoId: String, ms: Long, hasAutoOffset: Boolean = false) = updateLyrics {
        it.copy(offsets = if (ms == 0L && !hasAutoOffset) it.offsets - videoId else it.offsets + (videoId to ms))
    }

    /** Puts [query] first in the recent searches, dropping an earlier copy of it (any case). */
    fun addRecentSearch(query: String) = update { s ->
        s.copy(
            recentSearches = (listOf(query) + s.recentSearches.filterNot { it.equals(query, ignoreCase = true) })
                .take(MAX_RECENT_SEARCHES),
        )
    }

    /** Whether there is a network. Without a connectivity service (the desktop) it counts as online. */
    fun isOnline(): Boolean {
        val cm = connectivity() ?: return true
        return cm.getNetworkCapabilities(cm.activeNetwork) != null
    }

    /** Whether the network is metered. Without a connectivity service (the desktop) it is not. */
    fun onMeteredNetwork(): Boolean {
        val cm = connectivity() ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return !caps.hasCapability(NOT_METERED)
    }

    private fun connectivity(): ConnectivityManager? =
        context?.getSystemService(ConnectivityManager::class.java)

    /**
     * Applies synced values by dotted path ("group.field", or a bare top-level key). A path that
     * names no setting, or a value that doesn't decode as that setting, is refused and leaves the
     * setting as it was. Returns the paths applied.
     */
    @Synchronized
    fun applySharedFromSync(values: Map<String, JsonElement>): Set<String> {
        var tree = json.encodeToJsonElement(SettingsState.serializer(), _state.value).jsonObject
        var next = _state.value
        val applied = HashSet<String>()
        for ((path, value) in values) {
            val group = path.substringBefore('.')
            val tried = if ('.' in path) {
                // "group.field": the field must already be in that group.
                val inner = tree[group] as? JsonObject ?: continue
                val field = path.substringAfter('.')
                if (field !in inner) continue
                JsonObject(tree + (group to JsonObject(inner + (field to value))))
            } else {
                // A bare key names a top-level setting that isn't a group.
                if (tree[path] == null || tree[path] is JsonObject) continue
                JsonObject(tree + (path to value))
            }
            val decoded = runCatching { json.decodeFromJsonElement(SettingsState.serializer(), tried) }
                .getOrNull() ?: continue
            tree = tried
            next = decoded
            applied += path
        }
        if (applied.isNotEmpty()) update { next }
        return applied
    }

    /** Applies [change] to the whole state, publishes it and writes it if it differs. */
    @Synchronized
    private fun update(change: (SettingsState) -> SettingsState) {
        val next = change(_state.value)
        if (next == _state.value) return
        publish(next)
        prefs?.edit()?.putString("state", json.encodeToString(SettingsState.serializer(), next))?.apply()
    }

    private fun publish(s: SettingsState) {
        _state.value = s
        _ui.value = s.ui
        _playback.value = s.playback
        _lyrics.value = s.lyrics
        _library.value = s.library
        _sound.value = s.sound
        _equalizer.value = s.equalizer
        _recentSearches.value = s.recentSearches
    }
}
