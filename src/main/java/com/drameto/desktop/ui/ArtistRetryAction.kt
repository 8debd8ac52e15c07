/*
 * Wraps an ArtistModel so that its retry can be handed around as a plain callback.
 */
package com.drameto.desktop.ui

internal class ArtistRetryAction(private val model: ArtistModel) : () -> Unit {
    override fun invoke() = model.retry()
}
