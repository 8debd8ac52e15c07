/*
 * Supplies a disposal result that does nothing when the effect ends.
 */
package com.drameto.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class KlangTrayEmptyDisposable : DisposableEffectResult {
    // No-op
    override fun dispose() {
    }
}
