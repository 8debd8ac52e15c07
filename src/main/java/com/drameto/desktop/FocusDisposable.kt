/*
 * Ends a Compose disposable effect by removing the given AccountFocusListener from the window's
 * focus listeners.
 */
package com.drameto.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

class FocusDisposable(
    private val scope: FrameWindowScope,
    private val focus: AccountFocusListener,
) : DisposableEffectResult {
    override fun dispose() {
        scope.window.removeWindowFocusListener(focus)
    }
}
