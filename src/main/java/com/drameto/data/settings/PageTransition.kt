/*
 * Serializable set of page animations, each carrying a display label that can differ from its
 * constant name (SLIDE shows as "Push") and a one-sentence summary.
 */
package com.drameto.data.settings

import kotlinx.serialization.Serializable

/** Animation played when moving between pages. */
@Serializable
public enum class PageTransition(val label: String, val summary: String) {
    SLIDE("Push", "Pages push in from the side, as on iPhone"),
    FADE("Fade through", "The page fades out, then the next fades in and settles"),
    ZOOM("Depth", "Pages come forward from behind; going back, they sink away"),
    RISE("Rise", "Pages rise like cards over the one before, which sinks back a little"),
}
