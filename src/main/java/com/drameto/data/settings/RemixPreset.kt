/*
 * Ties each named remix to one fixed SoundSettings value and looks up which preset, if any, the
 * current settings equal.
 */
package com.drameto.data.settings

/**
 * Named remixes: each is just a recipe of [SoundSettings] values, so "nightcore" sets speed and
 * pitch together and "8D" turns on [EightD].
 *
 * Matching is exact: a preset highlights only while those values are all still in place, so
 * hand-tuning any control clears it rather than leaving a label that no longer describes the sound.
 */
enum class RemixPreset(val label: String, val sound: SoundSettings) {
    /**
     * NORMAL comes first and holds the default SoundSettings(), so untouched settings match it.
     */
    NORMAL("Normal", SoundSettings()),
    SLOWED_REVERB(
        "Slowed + reverb",
        SoundSettings(speed = 0.82f, pitchSemitones = 0.82f, reverb = ReverbLevel.LARGE_HALL),
    ),
    NIGHTCORE("Nightcore", SoundSettings(speed = 1.25f, pitchSemitones = 1.25f)),
    SPED_UP("Sped up", SoundSettings(speed = 1.15f, pitchSemitones = 1.15f)),
    DAYCORE("Daycore", SoundSettings(speed = 0.9f, pitchSemitones = 0.9f, reverb = ReverbLevel.MEDIUM_ROOM)),
    VAPORWAVE("Vaporwave", SoundSettings(speed = 0.75f, pitchSemitones = 0.75f, reverb = ReverbLevel.PLATE)),
    BASS_BOOSTED("Bass boosted", SoundSettings(bassBoostMillis = 800)),
    EIGHT_D("8D", SoundSettings(eightD = EightD.MEDIUM)),
    SPACE_3D("3D", SoundSettings(space3d = Space3DSpeed.MEDIUM)),
    ;

    companion object {
        /** The preset the live settings exactly match, or null when they have been tuned freely. */
        fun matching(sound: SoundSettings): RemixPreset? = entries.firstOrNull { it.sound == sound }
    }
}
