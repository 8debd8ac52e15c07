/*
 * Suspends while importer handles the pasted link.
 */
package com.drameto.desktop.ui

import androidx.compose.runtime.MutableState

/** The import dialog's background import: hands the pasted link to [importer]. */
internal suspend fun importSpotifyLink(
    link: MutableState<String>,
) {
    // Reads the link's text once, when the call is made.
    importer.import(link.value)
}
