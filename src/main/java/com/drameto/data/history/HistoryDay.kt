package com.drameto.data.history

/** One day's worth of [HistoryGroup]s, starting at [dayStart]. */
data class HistoryDay(
    val dayStart: Long,
    val groups: List<HistoryGroup>,
)
