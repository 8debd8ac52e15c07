/*
 * Enumerates dialog tones: DialogRole's entries without Ghost, in the same order.
 */
package com.drameto.desktop.ui

enum class DialogTone {
    Accent,
    Neutral,
    Danger,
}
