/*
 * Wraps a HomeModel as a no-argument callback that calls retry.
 */
package com.drameto.desktop.ui

private class HomeModelRetry(private val receiver: HomeModel) : () -> Unit {
    override fun invoke() = receiver.retry()
}
