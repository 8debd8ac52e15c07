/*
 * Holds the desktop app's preferences as process-wide StateFlows backed by one Properties table
 * that mirrors a single file on disk. The first call to init() or to any setter resolves that file
 * through target(). useFile then loads every key and overwrites each flow, using a default for any
 * missing or unparseable value. Each setter updates its flow first and then calls put, which
 * writes the whole table back through SealedFile. Until that first load the flows hold their
 * hard-coded initial values, so init() should run before anything reads them.
 */
package com.drameto.desktop

import com.drameto.data.settings.ThemeMode
import com.drameto.data.storage.SealedFile
import java.io.File
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The desktop app's persisted preferences, stored as a sealed properties
 * file under the app's `filesDir`.
 *
 * [useFile] lets a test point the store at a throwaway file before anything is read.
 */
object DesktopPrefs {

    /** `null` until first read, then the concrete file (or a redirected one). */
    private var file: File? = null
    /**
     * In-memory copy of every stored key. Because put rewrites the entire table on each change, a
     * value saved by one setter is written again with every later save.
     */
    private val values = Properties()

    private val _closeToTray = MutableStateFlow(false)
    val closeToTray: StateFlow<Boolean> = _closeToTray.asStateFlow()

    private val _volume = MutableStateFlow(0.8)
    val volume: StateFlow<Double> = _volume.asStateFlow()

    /**
     * A null value means no right-hand panel is open. The starting value is NOW.
     */
    private val _panel = MutableStateFlow<SidePanel?>(SidePanel.NOW)
    private val _panelCollapsed = MutableStateFlow(false)
    /** Whether the right panel is folded away. */
    val panelCollapsed: StateFlow<Boolean> = _panelCollapsed.asStateFlow()

    /** Which right-hand panel is open. Remembered per install. */
    val panel: StateFlow<SidePanel?> = _panel.asStateFlow()

    private val _themeMode = MutableStateFlow(ThemeMode.DARK)
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    private val _pureBlack = MutableStateFlow(false)
    val pureBlack: StateFlow<Boolean> = _pureBlack.asStateFlow()

    private val _accentFromCover = MutableStateFlow(false)
    val accentFromCover: StateFlow<Boolean> = _accentFromCover.asStateFlow()

    // Where the accent comes from. ON, the default: sampled from the album art.
    // OFF, the user's hand-picked colours are kept.
    private val _colourFromArtwork = MutableStateFlow(true)
    val colourFromArtwork: StateFlow<Boolean> = _colourFromArtwork.asStateFlow()

    // How wide the left sidebar and the right panel are, in dp. The user drags the
    // dividers to set these and the choice is kept.
    private val _sidebarWidth = MutableStateFlow(SIDEBAR_DEFAULT)
    val sidebarWidth: StateFlow<Float> = _sidebarWidth.asStateFlow()
    /**
     * Both width flows start at the same numbers as SIDEBAR_DEFAULT and PANEL_DEFAULT below.
     * useFile falls back to those constants.
     */
    private val _panelWidth = MutableStateFlow(PANEL_DEFAULT)
    val panelWidth: StateFlow<Float> = _panelWidth.asStateFlow()

    // Range each bar can be dragged between, and its default width.
    const val SIDEBAR_MIN = 220f
    const val SIDEBAR_MAX = 420f
    /**
     * useFile uses these defaults when no saved width parses as a Float.
     */
    const val SIDEBAR_DEFAULT = 264f
    const val PANEL_MIN = 280f
    const val PANEL_MAX = 480f
    const val PANEL_DEFAULT = 340f

    private val _sidebarCollapsed = MutableStateFlow(false)
    /** Whether the left sidebar is folded to a thin strip. */
    val sidebarCollapsed: StateFlow<Boolean> = _sidebarCollapsed.asStateFlow()

    // Which LIBRARY rows the user has unpinned from the sidebar.
    // Pins are saved as absence, so a built-in row added later is pinned by
    // default, and a manual unpin survives new ones appearing.
    private val _unpinnedLibrary = MutableStateFlow<Set<String>>(emptySet())
    /** Ids of library rows unpinned from the sidebar. */
    val unpinnedLibrary: StateFlow<Set<String>> = _unpinnedLibrary.asStateFlow()

    /** Below this, the sidebar folds; a drag that releases here collapses it. */
    const val SIDEBAR_FOLD = 150f

    // Playback output device (a Java sound mixer name); null = system default.
    private val _outputDevice = MutableStateFlow<String?>(null)
    val outputDevice: StateFlow<String?> = _outputDevice.asStateFlow()

    // Lossless switch for the other quality levels. Default on.
    private val _losslessAtOtherLevels = MutableStateFlow(true)
    val losslessAtOtherLevels: StateFlow<Boolean> = _losslessAtOtherLevels.asStateFlow()

    /** Show the quality caption anywhere it appears. Default on. */
    private val _qualityLabel = MutableStateFlow(true)
    val qualityLabel: StateFlow<Boolean> = _qualityLabel.asStateFlow()

    /** Show lyrics above the seek slider, driven by the playback position. Default on. */
    private val _seekLyrics = MutableStateFlow(true)
    val seekLyrics: StateFlow<Boolean> = _seekLyrics.asStateFlow()

    /** Hardware media keys steering playback. Default on. */
    private val _mediaControls = MutableStateFlow(true)
    val mediaControls: StateFlow<Boolean> = _mediaControls.asStateFlow()

    /** Where the mini-player was last left, as an (x, y) pair.
     *  null = never placed. Saved on move. */
    private val _miniPlayerAt = MutableStateFlow<Pair<Int, Int>?>(null)
    val miniPlayerAt: StateFlow<Pair<Int, Int>?> = _miniPlayerAt.asStateFlow()

    // Download destination. "Music/Klang" in the user's home folder by default.
    private val _downloadLocation = MutableStateFlow(defaultDownloadLocation())
    val downloadLocation: StateFlow<File> = _downloadLocation.asStateFlow()

    // "Download all liked" sweep switch, default off.
    private val _downloadLiked = MutableStateFlow(false)
    val downloadLiked: StateFlow<Boolean> = _downloadLiked.asStateFlow()

    // Folders the user points at to play from disk, on top of the downloads.
    // Stored as one ;-joined path list.
    private val _localFolders = MutableStateFlow<List<File>>(emptyList())
    val localFolders: StateFlow<List<File>> = _localFolders.asStateFlow()

    // Canvas display on Now Playing. Default on.
    private val _canvas = MutableStateFlow(true)
    val canvas: StateFlow<Boolean> = _canvas.asStateFlow()

    /** Fold the right panel away (or bring it back) and remember it. */
    fun setPanelCollapsed(on: Boolean) {
        _panelCollapsed.value = on
        put("panel_collapsed", on.toString())
    }

    /** Pin/unpin a built-in library row in the sidebar. */
    fun togglePinnedBuiltIn(id: String) {
        // Toggling works both ways. With the set {"a"}, toggling "a" gives an empty set, stored as
        // "". useFile reads that back as empty because it filters out blank pieces.
        _unpinnedLibrary.value = if (_unpinnedLibrary.value.contains(id)) {
            _unpinnedLibrary.value - id
        } else {
            _unpinnedLibrary.value + id
        }
        put("library_unpinned", _unpinnedLibrary.value.joinToString(";"))
    }

    /** Fold the left sidebar to its thin strip (or bring it back) and remember it. */
    fun setSidebarCollapsed(on: Boolean) {
        _sidebarCollapsed.value = on
        put("sidebar_collapsed", on.toString())
    }

    /**
     * Set the sidebar width from a drag. `save` persists it (call on drag end);
     * a drag that releases below the fold point collapses the bar instead.
     */
    fun setSidebarWidth(dp: Float, save: Boolean = false) {
        // Below SIDEBAR_FOLD the width flow is left untouched, so unfolding restores the last
        // width. Only a release with save=true collapses the bar: setSidebarWidth(100f, save =
        // true) collapses it and keeps the width at, for example, 264.
        if (dp < SIDEBAR_FOLD) {
            if (save) setSidebarCollapsed(true)
            return
        }
        // A drag to 180 clamps up to 220, and one to 500 clamps down to 420. Without save only the
        // flow moves, so intermediate drag values never reach the file.
        _sidebarWidth.value = dp.coerceIn(SIDEBAR_MIN, SIDEBAR_MAX)
        if (save) put("sidebar_width", _sidebarWidth.value.toString())
    }

    /** The sidebar's resize handle: [done] is the release, which saves (see [setSidebarWidth]). */
    fun onSidebarResized(width: Float, done: Boolean) = setSidebarWidth(width, save = done)

    /** Set the panel width from a drag; see [setSidebarWidth]. */
    fun setPanelWidth(dp: Float, save: Boolean = false) {
        // There is no fold threshold here, so every value is clamped: 200 becomes 280 and 600
        // becomes 480.
        _panelWidth.value = dp.coerceIn(PANEL_MIN, PANEL_MAX)
        if (save) put("panel_width", _panelWidth.value.toString())
    }

    /** The side panel's resize handle: [done] is the release, which saves. */
    fun onPanelResized(width: Float, done: Boolean) = setPanelWidth(width, save = done)

    /** Show/hide the quality caption wherever it is drawn. */
    fun setQualityLabel(on: Boolean) {
        _qualityLabel.value = on
        put("quality_label", on.toString())
    }

    fun setSeekLyrics(on: Boolean) {
        _seekLyrics.value = on
        put("seek_lyrics", on.toString())
    }

    fun setMediaControls(on: Boolean) {
        _mediaControls.value = on
        put("media_controls", on.toString())
    }

    fun setMiniPlayerAt(at: Pair<Int, Int>) {
        // Reporting the same position again returns early, so it causes no file write.
        if (_miniPlayerAt.value == at) return
        _miniPlayerAt.value = at
        put("mini_at", "${at.first},${at.second}")
    }

    /** Replace the download destination. */
    fun setDownloadLocation(dir: File) {
        _downloadLocation.value = dir
        // The path is stored as File.absolutePath, so a relative dir is resolved against the
        // working directory at the time of the call.
        put("download_dir", dir.absolutePath)
    }

    /** The default destination. */
    private fun defaultDownloadLocation(): File =
        File(System.getProperty("user.home"), "Music${File.separator}Klang")

    /** Flip the "download all liked" sweep. */
    fun setDownloadLiked(on: Boolean) {
        _downloadLiked.value = on
        put("download_liked", on.toString())
    }

    /** Replace the local folder list (callers pass the FULL new list, so order
     *  the UI wants is the order stored). Duplicate paths are dropped. */
    fun setLocalFolders(dirs: List<File>) {
        // Duplicates are compared by absolute path and the first occurrence is kept. For example,
        // [/a, /b, /a] becomes [/a, /b], stored as "/a;/b".
        val unique = dirs.distinctBy { it.absolutePath }
        _localFolders.value = unique
        put("local_dirs", unique.joinToString(";") { it.absolutePath })
    }

    /** Flip the canvas display. */
    fun setCanvas(on: Boolean) {
        _canvas.value = on
        put("canvas", on.toString())
    }

    /** Set (or clear, with null) the output device by its mixer name. */
    fun setOutputDevice(name: String?) {
        _outputDevice.value = name
        // A null name is stored as an empty string. useFile's isNotBlank check turns it back into
        // null on load.
        put("output_device", name ?: "")
    }

    fun setLosslessAtOtherLevels(on: Boolean) {
        _losslessAtOtherLevels.value = on
        put("lossless_all", on.toString())
    }

    fun setThemeMode(m: ThemeMode) { _themeMode.value = m; put("theme_mode", m.name) }
    fun setPureBlack(on: Boolean) { _pureBlack.value = on; put("pure_black", on.toString()) }
    fun setAccentFromCover(on: Boolean) {
        _accentFromCover.value = on
        put("accent_cover", on.toString())
    }

    /** Flip where the accent comes from; persisted. */
    fun setColourFromArtwork(on: Boolean) {
        _colourFromArtwork.value = on
        put("art_colour", on.toString())
    }

    /** Close the panel: Now Playing collapses, any other panel goes back to Now Playing. */
    fun closePanel() {
        // A null panel is not NOW either, so it is replaced by NOW rather than collapsing the
        // panel.
        if (_panel.value == SidePanel.NOW) setPanelCollapsed(true) else setPanel(SidePanel.NOW)
    }

    /**
     * A null panel is written as "none". That matches no SidePanel entry, so it reads back as NOW
     * after the file is reloaded.
     */
    fun setPanel(p: SidePanel?) { _panel.value = p; put("panel", p?.name ?: "none") }

    /** Show [p] in the right panel, unfolding the panel if it was folded away. */
    fun openPanel(p: SidePanel) {
        setPanel(p)
        if (_panelCollapsed.value) setPanelCollapsed(false)
    }

    /**
     * Resolves the backing file lazily. The first call builds the default path under
     * appContext.filesDir and loads it through useFile. Later calls return the cached file without
     * reloading.
     */
    private fun target(): File =
        file ?: File(appContext.filesDir, "desktop.properties").also { useFile(it) }

    /**
     * Synchronized on the object, the same lock put uses, so a reload and a write never
     * interleave. put reaches this through target() while already holding the lock, which JVM
     * monitors allow because they are reentrant.
     */
    @Synchronized
    internal fun useFile(at: File) {
        file = at
        // Clearing first means pointing at a new file never carries over keys from the previous
        // one.
        values.clear()
        // A missing or unreadable file is swallowed here. The table stays empty and every flow
        // below takes its default.
        runCatching { SealedFile.openStream(at).use { values.load(it) } }
        // The close-to-tray switch is stored under the key "closeToTaskbar", which setCloseToTray
        // also writes.
        _closeToTray.value = values.getProperty("closeToTaskbar") == "true"
        // A stored "1.5" becomes 1.0, and "abc" or an absent key becomes 0.8.
        _volume.value = values.getProperty("volume")?.toDoubleOrNull()?.coerceIn(0.0, 1.0) ?: 0.8
        _panel.value = values.getProperty("panel")?.let { n -> SidePanel.entries.firstOrNull { it.name == n } } ?: SidePanel.NOW
        _panelCollapsed.value = values.getProperty("panel_collapsed") == "true"
        _themeMode.value = values.getProperty("theme_mode")?.let { n -> com.drameto.data.settings.ThemeMode.entries.firstOrNull { it.name == n } } ?: com.drameto.data.settings.ThemeMode.DARK
        _pureBlack.value = values.getProperty("pure_black") == "true"
        // Keys compared with != "false" are on when absent or unrecognised. Keys compared with ==
        // "true" are off unless explicitly "true".
        _qualityLabel.value = values.getProperty("quality_label") != "false"
        _seekLyrics.value = values.getProperty("seek_lyrics") != "false"
        _mediaControls.value = values.getProperty("media_controls") != "false"
        // A stored "12, 40" parses to (12, 40) because each piece is trimmed. "12" or "a,b" leaves
        // null, which means never placed.
        _miniPlayerAt.value = values.getProperty("mini_at")
            ?.split(',')?.mapNotNull { it.trim().toIntOrNull() }
            ?.takeIf { it.size == 2 }?.let { it[0] to it[1] }
        _outputDevice.value = values.getProperty("output_device")?.takeIf { it.isNotBlank() }
        _losslessAtOtherLevels.value = values.getProperty("lossless_all") != "false"
        _accentFromCover.value = values.getProperty("accent_cover") == "true"
        _colourFromArtwork.value = values.getProperty("art_colour") != "false"
        // A blank or absent value falls back to the Music/Klang folder under user.home, joined
        // with the platform separator.
        _downloadLocation.value = values.getProperty("download_dir")
            ?.takeIf { it.isNotBlank() }?.let(::File) ?: defaultDownloadLocation()
        _downloadLiked.value = values.getProperty("download_liked") == "true"
        // Blank pieces are filtered out, so an absent key or "" gives an empty list rather than a
        // list holding one empty File.
        _localFolders.value = (values.getProperty("local_dirs") ?: "")
            .split(';').filter { it.isNotBlank() }.map(::File)
        _canvas.value = values.getProperty("canvas") != "false"
        _sidebarCollapsed.value = values.getProperty("sidebar_collapsed") == "true"
        _unpinnedLibrary.value = (values.getProperty("library_unpinned") ?: "")
            .split(';').filter { it.isNotBlank() }.toSet()
        // A stored "500" becomes 420, and "abc" or an absent key becomes 264.
        _sidebarWidth.value = values.getProperty("sidebar_width")?.toFloatOrNull()
            ?.coerceIn(SIDEBAR_MIN, SIDEBAR_MAX) ?: SIDEBAR_DEFAULT
        _panelWidth.value = values.getProperty("panel_width")?.toFloatOrNull()
            ?.coerceIn(PANEL_MIN, PANEL_MAX) ?: PANEL_DEFAULT
    }

    fun setCloseToTray(on: Boolean) {
        _closeToTray.value = on
        put("closeToTaskbar", on.toString())
    }

    fun setVolume(v: Double) {
        // The value is clamped before saving, so the stored text always matches the flow. For
        // example, setVolume(1.2) stores "1.0".
        _volume.value = v.coerceIn(0.0, 1.0)
        put("volume", _volume.value.toString())
    }

    @Synchronized
    private fun put(key: String, value: String) {
        // target() must run before setProperty. On the first write it calls useFile, which clears
        // the table and would otherwise wipe the value about to be set.
        val loaded = file != null
        val at = target()
        values.setProperty(key, value)
        // Write failures are dropped. After the first write the flow keeps its new value for this
        // run, but the file still holds the previous one.
        runCatching {
            SealedFile.write(at) { values.store(it, "Klang for Windows") }
        }
        // The first load replaced the flow just set by the caller, so read the file back again.
        if (!loaded) useFile(at)
    }

    /** Read the stored values once at startup. Idempotent. */
    fun init() { target() }
}
