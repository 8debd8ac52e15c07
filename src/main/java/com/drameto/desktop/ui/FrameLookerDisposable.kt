/*
 * Wraps a FrameLooker so it is closed when its DisposableEffect is disposed.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

class FrameLookerDisposable(private val looker: FrameLooker) : DisposableEffectResult {
    override fun dispose() {
        // Closes the frame looker when the effect leaves composition
        looker.close()
    }
}
