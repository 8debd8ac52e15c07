/*
 * Section entry, enabled by default with a blank title that AppDefaults.title replaces by its
 * fallback.
 */
package com.drameto.data.config

data class RemoteSection(
    val id: String,
    val enabled: Boolean = true,
    val title: String = "",
)
