/*
 * Enumerates dialog roles; Ghost is the one DialogTone lacks.
 */
package com.drameto.desktop.ui

enum class DialogRole { Ghost, Accent, Neutral, Danger }
