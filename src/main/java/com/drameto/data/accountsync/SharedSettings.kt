/*
 * Splits every settings path into one of two fixed sets, SHARED and DEVICE, and no path appears in
 * both. Settings are stored as a JSON object of groups. flatten turns that object into one map
 * keyed by dotted path, and set writes a single value back at a dotted path. mirror connects the
 * settings to the sync Mirror. Only SHARED paths leave this device through localEntries, and only
 * SHARED paths are passed on when remote changes are applied.
 */
package com.drameto.data.accountsync

import com.drameto.data.sync.Mirror
import com.drameto.data.sync.MirrorBaseline
import java.io.File
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The settings catalogue, keyed by dotted path (`"<group>.<field>"`, or the bare key for
 * non-object groups). SHARED paths travel between devices through the `settings.json` mirror;
 * DEVICE paths stay on this device.
 */
object SharedSettings {
    /**
     * Serves as both the mirror's name and the baseline file name "settings.json", so changing it
     * renames both.
     */
    const val NAME = "settings"

    /**
     * mirror filters on this set alone. Each entry must match a key that flatten produces:
     * "theme.mode" for {"theme":{"mode":…}}, or a bare key for a group whose value is not an
     * object.
     */
    val SHARED: Set<String> = setOf(
        // ── Appearance ──
        "theme.mode", "theme.dynamicColor", "theme.seedColor", "theme.paletteStyle",
        "theme.pureBlack", "theme.colorFromArtwork", "theme.playerBackground",
        "theme.font", "theme.textWeight",

        // ── Playback behaviour (what the music DOES, not how it sounds) ──
        "playback.sleepWindDown", "playback.loudnessNormalization", "playback.volumeLevel",
        "playback.skipSilence", "playback.autoplay", "playback.noRepeatInSession",
        "playback.songsOnly", "playback.recommender", "playback.smartShuffle",
        "playback.crossfadeSeconds", "playback.automix", "playback.sponsorBlock",
        "playback.sponsorBlockCategories",

        // ── Layout & shared shortcuts ──
        "ui.pinnedPlaylists", "ui.pinnedSpeedDial", "ui.skipToChorus",
        "ui.spotifySaveLikes", "ui.spotifyMixes", "ui.wrappedMusic",

        // ── Library & lyrics behaviour ──
        "library.hideExplicit",
        "lyrics.sources", "lyrics.preferWordSynced", "lyrics.offsets", "lyrics.romanize", "lyrics.chosen",
    )

    /**
     * Nothing in this object reads this set. Listing a path here does not keep it local by itself;
     * what keeps a path off the mirror is that it is absent from SHARED.
     */
    val DEVICE: Set<String> = setOf(
        // ── Appearance ──
        "theme.customFontId", "theme.customFontName",

        // ── Sound ──
        "sound.speed", "sound.pitch", "sound.reverb", "sound.bassBoost", "sound.eightD", "sound.space",
        "equalizer.enabled", "equalizer.bands", "equalizer.preampDb", "equalizer.bassDb",
        "equalizer.trebleDb", "equalizer.balance", "equalizer.headphone",

        // ── Playback mechanics: this device's network/outputs ──
        "playback.wifiQuality", "playback.mobileQuality", "playback.floatOutput", "playback.preferUsbDac",
        "playback.normalizeOnSpeaker", "playback.spatialAudio", "playback.clarity",
        "playback.stopOnTaskRemoved", "playback.swipeToQueue", "playback.preloadUpcoming",
        "playback.streamDownloadsOnline", "playback.qualityUpgrade", "playback.losslessStreaming",
        "playback.losslessUnmeteredOnly", "playback.losslessHiRes", "playback.jioSaavnQuality",
        "playback.qobuzRelayUrl", "playback.automixPerformance", "playback.bitPerfectOutput",
        "playback.systemEffects",
        "playback.resumeOnConnect", "playback.pauseAtZeroVolume",
        "playback.klangConnect",

        // ── UI: layout state kept per device ──
        "ui.playlistGrid", "ui.playlistList",
        "ui.remotePointerSpeed", "ui.remoteNaturalScroll", "ui.remoteTapToClick",
        "ui.remoteStartOnTrackpad", "ui.remoteVolumeKeys",
        "ui.liteMode", "ui.liteChecked",
        "ui.reduceAnimation", "ui.openingAnimation", "ui.reduceBlur",

        // ── UI rendering ──
        "ui.fullScreenCover", "ui.fullScreenListCover", "ui.coverCornerDp", "ui.coverColorBackground",
        "ui.hideVolumeBar", "ui.hideSongStatus", "ui.hideOutputDevice", "ui.commentsButton",
        "ui.lyricsPreview", "ui.syncedLyrics", "ui.blurLyrics", "ui.lyricsFocus", "ui.miniPlayerTint",
        "ui.artistPageTint", "ui.artistShade", "ui.listBackground", "ui.statsForNerds", "ui.recentsAsGrid",
        "ui.speedDial", "ui.homeStreaks", "ui.liquidGlass", "ui.wavySeekbar", "ui.seekbarThickness",
        "ui.seekbarThumb", "ui.seekbarColor", "ui.seekbarTime", "ui.signalPathStyle", "ui.seekbarMarks",
        "ui.sourcePill", "ui.coverGlow", "ui.doubleTapSeek", "ui.lyricScrubPreview", "ui.albumCovers",
        "ui.animatedCovers", "ui.episodePreviews", "ui.artistSignatures", "ui.signatureApi",
        "ui.motionQuality", "ui.animatedCoversWifiOnly", "ui.spotifyCanvas", "ui.canvasLook",
        "ui.lyricsAnimation", "ui.lyricsTextScale", "ui.playerStyle", "ui.dockMotion", "ui.controlStyle",
        "ui.movingCover", "ui.homeMovingCovers", "ui.hapticStrength", "ui.checkForUpdates", "ui.glassStyle",
        "ui.choiceMenus", "ui.frostedTopEdge", "ui.dockLens", "ui.pageTransition", "ui.lyricsAlign",
        "ui.lyricsGlow", "ui.highRefreshRate", "ui.performanceProfile", "ui.stillBackdrops",
        "ui.refreshRateHz", "ui.playerMotion", "ui.coverChange",
        "ui.welcome", "ui.wideLayout", "ui.separateExplore", "ui.sidePlayer", "ui.unpinnedLibrary",
        "ui.bigMiniVideo", "ui.videoPip", "ui.videoQuality",

        // ── Library / downloads: local paths, network behaviour ──
        "library.localFolder", "library.filterNonMusic", "library.songCacheMb", "library.downloadQuality",
        "library.downloadWifiOnly", "library.smartDownloads", "library.smartDownloadLimit",
        "library.smartDownloadMinBattery", "library.smartDownloadMixes", "library.exportDownloads",
        "library.releaseAlerts",

        // ── Search history ──
        "recentSearches", "recentAddonSearches",
    )

    /** Fold a settings state into `("<group>.<field>", value)` pairs; non-object groups keep their own key. */
    fun flatten(state: JsonObject): Map<String, JsonElement> = buildMap {
        // Flattens one level only. For example, {"theme":{"mode":"dark"},"recentSearches":["a"]}
        // becomes {"theme.mode":"dark","recentSearches":["a"]}. An object nested inside a group
        // stays whole as a leaf value.
        for ((key, value) in state) {
            if (value is JsonObject) {
                for ((field, leaf) in value) put("$key.$field", leaf)
            } else {
                // Arrays and primitives keep their bare key. A group holding an empty object adds
                // no entries at all.
                put(key, value)
            }
        }
    }

    /** Write [value] at the dotted [path]; a path without a dot sets a top-level key. */
    internal fun set(state: JsonObject, path: String, value: JsonElement): JsonObject {
        // Splits at the first dot. "lyrics.offsets" gives group "lyrics" and field "offsets",
        // while "a.b.c" gives group "a" and field "b.c".
        val group = path.substringBefore('.')
        if ('.' !in path) {
            // Returns a new object and leaves state unchanged. An existing value under the same
            // key is replaced.
            return JsonObject(state + (path to value))
        }
        // A missing group starts from an empty object. So does a group whose current value is not
        // an object, which means a primitive stored there is dropped.
        val inner = state[group] as? JsonObject ?: JsonObject(emptyMap())
        // Other fields of the group are kept. For example, setting "theme.font" on
        // {"theme":{"mode":"dark"}} yields {"theme":{"mode":"dark","font":…}}.
        return JsonObject(state + (group to JsonObject(inner + (path.substringAfter('.') to value))))
    }

    /**
     * localEntries calls side.current() each time it runs, so the mirror sees the live settings.
     * applyRemote ignores its second argument and hands only SHARED upserts to the side.
     */
    fun mirror(dir: File, side: SettingsSide = AppSettingsSide): Mirror = Mirror(
        name = NAME,
        baseline = MirrorBaseline(File(dir, "$NAME.json")),
        snapshot = {
            side.current().filterKeys { it in SHARED }
        },
        apply = { upserts, _ ->
            // Only SHARED paths ever reach settings, whatever file arrived.
            side.applySharedFromSync(upserts.filterKeys { it in SHARED })
        },
    )
}
