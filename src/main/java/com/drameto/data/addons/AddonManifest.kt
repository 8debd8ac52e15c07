package com.drameto.data.addons

/** An add-on's identity, capabilities and default request parameters. */
data class AddonManifest(
    val id: String,
    val name: String,
    val version: String,
    val downloads: Boolean = true,
    val outputRequired: Boolean = false,
    val defaults: Map<String, String> = emptyMap(),
    val qualities: List<String> = emptyList(),
) {
    /** The defaults plus a "quality" matched from [tier] among the add-on's documented qualities. */
    fun parameters(tier: String): Map<String, String> = defaults + ("quality" to matchTier(tier, qualities))
}
