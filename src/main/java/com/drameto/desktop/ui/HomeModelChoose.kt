/*
 * Wraps a HomeModel as a String callback that forwards to choose.
 */
package com.drameto.desktop.ui

private class HomeModelChoose(private val receiver: HomeModel) : (String) -> Unit {
    override fun invoke(choice: String) = receiver.choose(choice)
}
