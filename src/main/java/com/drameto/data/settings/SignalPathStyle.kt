/*
 * Two display styles for the signal path, each with only a label.
 */
package com.drameto.data.settings

enum class SignalPathStyle(val label: String) {
    DETAILS("Format details"),
    TIMELINE("Pipeline"),
}
