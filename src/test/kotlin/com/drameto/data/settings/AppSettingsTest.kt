/*
 * Checks that AppSettings keeps its groups of settings on disk, applies values pushed by sync, and
 * holds its rules for lyrics offsets, recent searches and equalizer presets. AppSettings is one
 * shared object loaded by init from a folder after StorageKey is set up there, so restart repeats
 * that pair of calls in order. The restart test first loads an empty folder, showing the state is
 * rebuilt rather than left in memory, and only then reads the real one back.
 */
package com.drameto.data.settings

import android.content.Context
import com.drameto.data.storage.StorageKey
import com.drameto.data.sync.VaultCipher
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AppSettingsTest {
    private lateinit var root: File

    @BeforeTest
    fun setUp() {
        root = Files.createTempDirectory("klang").toFile()
        StorageKey.forgetForTests()
        StorageKey.init(root, VaultCipher.None)
        AppSettings.init(Context(root))
    }

    @AfterTest
    fun tearDown() {
        StorageKey.forgetForTests()
        root.deleteRecursively()
    }

    /** A new run: the storage key and the settings are loaded again from [dir]. */
    private fun restart(dir: File = root) {
        StorageKey.forgetForTests()
        StorageKey.init(dir, VaultCipher.None)
        AppSettings.init(Context(dir))
    }

    @Test
    fun `changes made in the settings are there again after a restart`() {
        // Each group changes through its own update call or setter, so ui, playback, library,
        // equalizer, lyrics and recent searches are each touched once.
        AppSettings.updateUi { it.copy(videoQuality = 720, checkForUpdates = false) }
        AppSettings.autoplay = false
        AppSettings.updateLibrary { it.copy(downloadQuality = AudioQuality.HIGH) }
        AppSettings.updateEqualizer { it.copy(enabled = true, bands = EqPreset.ROCK.bands) }
        AppSettings.setLyricsSource("v1", LyricsSource.LRC_RED)
        AppSettings.setLyricsOffset("v1", 300)
        AppSettings.addRecentSearch("daft punk")
        // Recent searches are kept newest first, so these two come back as air, then daft punk.
        AppSettings.addRecentSearch("air")

        // Another folder starts from the defaults, so what comes back below was read from disk.
        val other = Files.createTempDirectory("klang").toFile()
        try {
            restart(other)
            assertEquals(SettingsState(), AppSettings.state.value)
        } finally {
            other.deleteRecursively()
        }

        restart()
        assertEquals(720, AppSettings.ui.value.videoQuality)
        assertFalse(AppSettings.ui.value.checkForUpdates)
        assertFalse(AppSettings.playback.value.autoplay)
        assertEquals(AudioQuality.HIGH, AppSettings.library.value.downloadQuality)
        assertTrue(AppSettings.equalizer.value.enabled)
        assertEquals(EqPreset.ROCK.bands, AppSettings.equalizer.value.bands)
        assertEquals(LyricsSource.LRC_RED, AppSettings.lyrics.value.chosen["v1"])
        assertEquals(300L, AppSettings.lyrics.value.offsets["v1"])
        assertEquals(listOf("air", "daft punk"), AppSettings.recentSearches.value)
    }

    @Test
    fun `synced values are applied by path, and unknown paths or values are refused`() {
        // Keys are dotted group.field paths, or a bare name for a top-level value; the call
        // returns the paths it took.
        val applied = AppSettings.applySharedFromSync(
            mapOf(
                "playback.autoplay" to JsonPrimitive(false),
                "lyrics.romanize" to JsonPrimitive(false),
                "recentSearches" to JsonArray(listOf(JsonPrimitive("synced"))),
                "playback.noSuchSetting" to JsonPrimitive(true),
                "noSuchGroup.autoplay" to JsonPrimitive(true),
                "ui" to JsonPrimitive(true),
                "playback.recommender" to JsonPrimitive("NO_SUCH_RECOMMENDER"),
                "ui.videoQuality" to JsonPrimitive("high"),
            ),
        )
        // Refused are a field or group that doesn't exist, a group given a single value, an
        // unknown enum name and text where a number belongs.
        assertEquals(setOf("playback.autoplay", "lyrics.romanize", "recentSearches"), applied)
        assertFalse(AppSettings.playback.value.autoplay)
        assertFalse(AppSettings.lyrics.value.romanize)
        assertEquals(listOf("synced"), AppSettings.recentSearches.value)
        // The refused ones kept their values.
        assertEquals(PlaybackSettings().recommender, AppSettings.playback.value.recommender)
        // The refused ui.videoQuality left the whole ui group at its defaults.
        assertEquals(InterfaceSettings(), AppSettings.ui.value)

        // Values taken from sync are written too, so they survive a restart.
        restart()
        assertFalse(AppSettings.playback.value.autoplay)
    }

    @Test
    fun `a lyrics offset of zero is kept only where it overrides an automatic one`() {
        AppSettings.setLyricsOffset("v1", -400, hasAutoOffset = true)
        assertEquals(-400L, AppSettings.lyrics.value.offsets["v1"])
        // Reset without an automatic offset: back to no entry at all.
        AppSettings.setLyricsOffset("v1", 0)
        assertNull(AppSettings.lyrics.value.offsets["v1"])
        // With an automatic offset, 0 must be stored to switch it off.
        AppSettings.setLyricsOffset("v1", 0, hasAutoOffset = true)
        assertEquals(0L, AppSettings.lyrics.value.offsets["v1"])
        AppSettings.setLyricsSource("v1", LyricsSource.LRC_RED)
        // A null source drops the song's entry rather than storing null.
        AppSettings.setLyricsSource("v1", null)
        assertNull(AppSettings.lyrics.value.chosen["v1"])
    }

    @Test
    fun `a repeated search moves to the front instead of standing twice`() {
        AppSettings.addRecentSearch("Air")
        AppSettings.addRecentSearch("muse")
        // Matching ignores case; the newer spelling replaces the old one and moves to the front.
        AppSettings.addRecentSearch("air")
        assertEquals(listOf("air", "muse"), AppSettings.recentSearches.value)
    }

    @Test
    fun `the untouched equalizer shows as the Flat preset and each preset covers every band`() {
        assertEquals(EqPreset.FLAT.bands, AppSettings.equalizer.value.bands)
        // Every preset gives one value per frequency in EQ_BANDS_HZ; the label names the preset
        // that fails.
        for (p in EqPreset.entries) assertEquals(EQ_BANDS_HZ.size, p.bands.size, p.label)
        // Bands below and above the presets' 60 Hz .. 14 kHz take the nearest given value.
        assertEquals(5f, EqPreset.ROCK.bands.first())
        assertEquals(5f, EqPreset.ROCK.bands.last())
    }
}
