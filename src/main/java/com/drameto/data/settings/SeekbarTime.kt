/*
 * Three choices with labels: time left, full length, or nothing.
 */
package com.drameto.data.settings

/** Which time the seek bar shows next to the current position. */
enum class SeekbarTime(val label: String) {
    LEFT("Time left"),
    TOTAL("Length"),
    HIDDEN("Hidden"),
}
