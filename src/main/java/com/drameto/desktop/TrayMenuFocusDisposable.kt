/*
 * Detaches the focus listener from the frame window when the effect ends, so losing focus no
 * longer calls onClose.
 */
package com.drameto.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

internal class TrayMenuFocusDisposable(
    private val scope: FrameWindowScope,
    private val listener: TrayMenuCloseListener,
) : DisposableEffectResult {
    override fun dispose() {
        scope.window.removeWindowFocusListener(listener)
    }
}
