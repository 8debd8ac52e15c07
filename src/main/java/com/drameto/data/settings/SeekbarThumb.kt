/*
 * Four seek bar thumb choices; TOUCH's label says it shows only while dragging.
 */
package com.drameto.data.settings

enum class SeekbarThumb(val label: String) {
    DOT("Dot"),
    LINE("Line"),
    TOUCH("While dragging"),
    NONE("None"),
}
