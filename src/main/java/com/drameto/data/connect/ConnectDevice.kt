package com.drameto.data.connect

/**
 * A paired device on the Connect surface.
 *
 *   - [busy] is the reason this device can't take over, or null when it is free.
 *   - [upNext] is the preview of what plays next, or null when nothing follows.
 *   - [place] is what the device reports playing, or null when it reported nothing.
 */
data class ConnectDevice(
    val id: String,
    val name: String,
    val kind: DeviceKind,
    val isThis: Boolean,
    val reachable: Boolean,
    val state: ConnectMessage.State?,
    val busy: String? = null,
    val upNext: UpNext? = null,
    val place: OtherPlace? = null,
)
