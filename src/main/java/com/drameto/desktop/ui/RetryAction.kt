/*
 * Wraps SearchModel.retry in a no-argument function object that can be passed as a callback.
 */
package com.drameto.desktop.ui

private class RetryAction(private val model: SearchModel) : () -> Unit {
    override fun invoke() = model.retry()
}
