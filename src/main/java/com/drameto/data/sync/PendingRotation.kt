package com.drameto.data.sync

import kotlinx.serialization.Serializable

/** A pending rotation: the generation being replaced. */
@Serializable
data class PendingRotation(val fromGen: Int)
