/*
 * No-argument callback that closes the FullScreen instance it was built with.
 */
package com.drameto.desktop.ui

class FullScreenCloser(
    private val target: FullScreen,
) : () -> Unit {
    override fun invoke() {
        target.close()
    }
}
