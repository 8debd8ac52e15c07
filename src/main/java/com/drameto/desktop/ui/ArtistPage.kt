/*
 * Fetches an artist's inked signature bitmap and turns any ordinary failure into null.
 */
package com.drameto.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.drameto.data.covers.ArtistSignature
import com.drameto.data.settings.AppSettings

import java.util.concurrent.CancellationException

/** [SignatureFetch.inked] for the settings' API; null when the fetch fails.
 * Cancellation is passed on. */
internal fun inkBitmap(s: ArtistSignature): ImageBitmap? =
    try {
        SignatureFetch.inked(s.imageUrl, System.getProperty("klang.signatures.api") ?: AppSettings.ui.value.signatureApi)
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so without this rethrow the next clause
        // would swallow cancellation.
        throw e
    } catch (e: Exception) {
        null
    }
