/*
 * Holds the sound effects of this device: playback speed, pitch, reverb, bass boost and the 8D and
 * 3D movement. SoundSettings() is the untouched sound (RemixPreset.NORMAL). The stored keys are the
 * settings catalogue's paths (sound.speed, sound.pitch, sound.reverb, sound.bassBoost,
 * sound.eightD, sound.space).
 */
package com.drameto.data.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The sound effects; each default leaves the sound as recorded. */
@Serializable
data class SoundSettings(
    /** Playback speed, 1 = as recorded. */
    val speed: Float = 1f,
    /** Pitch shift; 0 = unchanged. */
    @SerialName("pitch") val pitchSemitones: Float = 0f,
    val reverb: ReverbLevel = ReverbLevel.OFF,
    /** Bass boost strength in thousandths (0 = off, 1000 = full). */
    @SerialName("bassBoost") val bassBoostMillis: Int = 0,
    val eightD: EightD = EightD.OFF,
    @SerialName("space") val space3d: Space3DSpeed = Space3DSpeed.OFF,
)
