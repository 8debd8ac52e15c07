package com.drameto.data.model

/**
 * Tier a queue item belongs to.
 */
enum class QueueTier { CONTEXT, USER, AUTOPLAY }
