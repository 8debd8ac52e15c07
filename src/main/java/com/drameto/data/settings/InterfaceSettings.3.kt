/*
 * Defines one immutable bundle of interface preferences, covering layout, player, seekbar, lyrics,
 * glass, motion, the TV remote and Spotify options, that is stored and restored through
 * kotlinx.serialization. Every property has a default, so a bare InterfaceSettings() yields the
 * full starting set. A setting is changed by copying the value with one field replaced, never by
 * mutating it, and as a data class two instances are equal only when every field matches. The
 * collections use the read-only List and Set types. pinnedSpeedDial keeps its ShelfItem order and
 * can hold the same item twice, while unpinnedLibrary is a Set, so unpinning a section twice still
 * leaves a single entry. Numeric fields carry no range checks here: coverCornerDp, videoQuality
 * and refreshRateHz accept any Int, and the three Float multipliers accept any Float, including
 * zero or negative values.
 */
package com.drameto.data.settings

import com.drameto.data.model.ShelfItem
import kotlinx.serialization.Serializable

/**
 * The generated serializer uses each property name as its stored key, so renaming a property
 * changes the key, and a value saved under the old name is not read back into the renamed field.
 * Any new property needs a default value. Without one, data saved before the field existed fails
 * to decode with a missing-field error, whereas with a default the older data loads and the field
 * takes its default. Enum-typed fields such as artistShade or glassStyle are stored by constant
 * name by default, so renaming an enum constant likewise stops earlier saved choices from matching
 * it.
 */
@Serializable
data class InterfaceSettings(
    val playlistGrid: Boolean = false,
    val playlistList: Boolean = true,
    val pinnedPlaylists: List<String> = emptyList(),

    // Shelf — Home & Explore sections pinned in place. Each item mirrors one
    // feed section: its title plus the playlistId of its "more" page, so the
    // pinned section can load live tracks instead of a frozen list of songs.
    val pinnedSpeedDial: List<ShelfItem> = emptyList(),

    /** Library sections the user has unpinned. */
    val unpinnedLibrary: Set<String> = emptySet(),

    val bigMiniVideo: Boolean = true,

    /** Preferred video playback quality. */
    val videoQuality: Int = 1,

    /** Music video player with Picture-in-Picture. */
    val videoPip: Boolean = true,

    /** Multiplier on pointer movement for the TV remote. 1.0 is the base pace. */
    val remotePointerSpeed: Float = 1.0f,
    /** Two-finger swipe scrolls like a touchscreen instead of like a desktop. */
    val remoteNaturalScroll: Boolean = true,
    /** Single tap on the trackpad clicks. */
    val remoteTapToClick: Boolean = true,
    /** The remote starts on the trackpad instead of the keyboard. */
    val remoteStartOnTrackpad: Boolean = true,
    /** Volume buttons on the remote control the TV's media volume. */
    val remoteVolumeKeys: Boolean = true,

    /**
     * Lite Mode — a global switch that turns off the costly visual effects.
     * Per-effect toggles stay saved and apply again once Lite Mode is off.
     */
    val liteMode: Boolean = true,

    val liteChecked: Boolean = true,

    val reduceAnimation: Boolean = false,

    /** Animations on opening an album, artist, playlist or podcast page. */
    val openingAnimation: Boolean = false,

    /** Cuts backdrop blur everywhere in the app. Independent of liteMode. */
    val reduceBlur: Boolean = false,

    // ---- Appearance extras ----
    /** Stretch album covers to fill their box; off = fit without cropping. */
    val fullScreenCover: Boolean = true,
    /** Square album covers in lists; off = keep the source's aspect ratio. */
    val fullScreenListCover: Boolean = true,
    val coverCornerDp: Int = 12,          // album-cover corner radius (dp)
    /** Coloured background behind the player's art, taken from the cover's colours. */
    val coverColorBackground: Boolean = true,
    /** Hides the volume bar. */
    val hideVolumeBar: Boolean = true,
    /** Hides the song status line. */
    val hideSongStatus: Boolean = true,
    /** Hides the output-device button. */
    val hideOutputDevice: Boolean = true,
    /** Shows the comments button on the player. */
    val commentsButton: Boolean = false,
    /** Lyric preview in the mini player/widget. */
    val lyricsPreview: Boolean = true,
    /** Live synced lyrics: follow the playhead, highlight the sung line, tap a line
     *  to jump there. */
    val syncedLyrics: Boolean = true,
    /** Blur the lyrics, clearing to a band around the current line. Off = all crisp. */
    val blurLyrics: Boolean = true,

    /** Synced-lyrics focus band mode. */
    val lyricsFocus: Boolean = false,

    /** Mini-player backdrop tinted from the album cover. */
    val miniPlayerTint: Boolean = false,

    /** Artist page tinted from the artist's colours. */
    val artistPageTint: Boolean = false,

    /** Shade over the artist page's photo. */
    val artistShade: ArtistShade = ArtistShade.PLAIN,

    /** Backdrop painted behind the scrolling list screens. */
    val listBackground: ListBackground = ListBackground.STILL,

    /** Detailed song stats overlay (technical readout). */
    val statsForNerds: Boolean = false,

    /** Shows recent items in a grid. */
    val recentsAsGrid: Boolean = false,

    /** Shows shortcuts above the library sections. */
    val speedDial: Boolean = true,

    /** Shows a listening-streak banner on Home. */
    val homeStreaks: Boolean = true,

    /** Liquid Glass look. */
    val liquidGlass: Boolean = true,

    /** Wavy seekbar. On = a sine track with a wavy thumb; off = a plain flat slider. */
    val wavySeekbar: Boolean = true,

    /** Seekbar line thickness. */
    val seekbarThickness: SeekbarThickness = SeekbarThickness.MID,
    /** Seekbar thumb shape. */
    val seekbarThumb: SeekbarThumb = SeekbarThumb.PILL,
    /** Seekbar colours: follow the cover, or hold the theme colour. */
    val seekbarColor: SeekbarColor = SeekbarColor.ADAPT,
    /** Where the time labels sit next to the seekbar. */
    val seekbarTime: SeekbarTime = SeekbarTime.SIDES,

    /** How the signal path behind the seekbar is drawn. */
    val signalPathStyle: SignalPathStyle = SignalPathStyle.RIBBON,
    /** Chapter ticks on the seekbar. */
    val seekbarMarks: Boolean = true,
    /** A chip that jumps to the song's chorus. */
    val skipToChorus: Boolean = false,

    /** Pill in the player to switch between song and video source. */
    val sourcePill: Boolean = true,

    val coverGlow: Boolean = true,
    val doubleTapSeek: Boolean = true,
    /** Shows a floating preview of the line you're scrubbing the lyrics to. */
    val lyricScrubPreview: Boolean = true,

    val albumCovers: Boolean = true,
    /** Master switch for animated covers. */
    val animatedCovers: Boolean = false,

    /** Podcast episodes show a short looping preview in the player.
     *  Separate from animatedCovers. */
    val episodePreviews: Boolean = true,

    /** Artist signature tracks. Separate from animatedCovers and wavySeekbar. */
    val artistSignatures: Boolean = false,
    val signatureApi: String = "",

    /** Quality of motion loops. */
    val motionQuality: MotionQuality = MotionQuality.AUTO,

    /** Loads animated covers only on Wi-Fi. */
    val animatedCoversWifiOnly: Boolean = false,

    /** Spotify Canvas loops as the background of playlists. */
    val spotifyCanvas: Boolean = false,

    /** How a Canvas sits under its playlist: a small tile, a full-width sweep,
     *  or fullscreen behind everything. */
    val canvasLook: CanvasLook = CanvasLook.FULLSCREEN,

    /** Saves likes back to Spotify. */
    val spotifySaveLikes: Boolean = false,

    /** Imports Spotify's personalised mixes. */
    val spotifyMixes: Boolean = false,

    /** The lyric list's entrance/exit motion. */
    val lyricsAnimation: LyricsAnimation = LyricsAnimation.FADE,

    /** Scale on lyric text; 1.0 is the base size. */
    val lyricsTextScale: Float = 1.0f,

    /** Mini bar style. */
    val playerStyle: PlayerStyle = PlayerStyle.PILL,

    /** Motion backdrop behind the dock. */
    val dockMotion: DockMotion = DockMotion.OFF,

    /** Style of the player's controls. */
    val controlStyle: ControlStyle = ControlStyle.EXPRESSIVE,

    /** Moving cover art in the player. */
    val movingCover: Boolean = true,

    /** Moving covers on Home. */
    val homeMovingCovers: Boolean = false,

    /** One dial for every haptic tick. 1.0 = the base strength. */
    val hapticStrength: Float = 1.0f,

    val checkForUpdates: Boolean = true,

    /** The glass material the surfaces use. */
    val glassStyle: GlassStyle = GlassStyle.WEIGHTLESS,

    /** Style of the choice menus. */
    val choiceMenus: ChoiceMenuStyle = ChoiceMenuStyle.CLASSIC,

    /** Frosted glass along the top edge. */
    val frostedTopEdge: Boolean = true,

    /** The dock lens style. */
    val dockLens: DockLens = DockLens.LIQUID,

    /** How one page gives way to the next. */
    val pageTransition: PageTransition = PageTransition.FULL_MOTION,

    /** Which side lyrics are aligned to. */
    val lyricsAlign: LyricsAlign = LyricsAlign.LEFT,

    /** Glow behind synced lyrics. */
    val lyricsGlow: Boolean = false,

    val highRefreshRate: Boolean = false,
    val performanceProfile: PerformanceProfile = PerformanceProfile.AUTO,

    /** Backdrops stop moving. */
    val stillBackdrops: Boolean = false,

    /** Refresh-rate cap in Hz: 0 = auto. */
    val refreshRateHz: Int = 0,

    /** The fullscreen player's entry/exit transition. */
    val playerMotion: PlayerMotion = PlayerMotion.EXPRESSIVE,

    /** How the cover changes between tracks. */
    val coverChange: CoverChange = CoverChange.MORPHING,

    /** First-launch state. */
    val welcome: WelcomeState = WelcomeState.START,

    val wideLayout: Boolean = true,
    val separateExplore: Boolean = false,

    /** Player shown in a side panel. */
    val sidePlayer: Boolean = false,

    /** Wrapped music recap. */
    val wrappedMusic: Boolean = false,

)
