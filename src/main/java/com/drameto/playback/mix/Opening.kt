package com.drameto.playback.mix

/**
 * Where playback STARTS inside a song — the mirror image of the exit analysis —
 * and whether the song opens in a quiet prelude.
 */
data class Opening(
    val startMs: Long,
    val quietIntro: Boolean,
    val beat: Beat?,
    val wave: Wave? = null,
    val key: Key? = null,
    val levelDb: Float? = null,
    // The exact ms where the prelude ends and the body begins, if known.
    val bodyAtMs: Long? = null,
)
