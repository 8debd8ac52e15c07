/*
 * Ties a FrameLooker's lifetime to a Compose effect, closing it on disposal.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * A [DisposableEffectResult] that closes [thumbs] when the effect leaves composition.
 */
class ThumbsLookerDisposable(private val thumbs: FrameLooker) : DisposableEffectResult {
    override fun dispose() = thumbs.close()
}
