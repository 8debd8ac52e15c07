/*
 * Plain value record for a banner, including its action, link and targeted platforms.
 */
package com.drameto.data.config

data class RemoteBanner(
    val id: String,
    val title: String,
    val body: String,
    val action: String,
    val url: String,
    val platforms: Set<String>,
)
