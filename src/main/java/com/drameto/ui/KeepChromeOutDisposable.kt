/*
 * Undoes one hold on a ChromeScrollConnection when the owning disposable effect is disposed.
 */
package com.drameto.ui

import androidx.compose.runtime.DisposableEffectResult

internal class KeepChromeOutDisposable(private val chrome: ChromeScrollConnection) :
    DisposableEffectResult {
    override fun dispose() {
        chrome.holds -= 1 // release this hold on the chrome
    }
}
