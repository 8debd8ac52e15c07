/*
 * Wraps SearchModel.remember in a no-argument function object that can be passed as a callback.
 */
package com.drameto.desktop.ui

private class RememberAction(private val model: SearchModel) : () -> Unit {
    override fun invoke() = model.remember()
}
