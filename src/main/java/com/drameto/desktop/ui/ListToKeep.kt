package com.drameto.desktop.ui

/** One thing the Saved triage can keep on here. */
data class ListToKeep(
    val id: String,
    val title: String,
    val subtitle: String,
    val cover: String?,
)
