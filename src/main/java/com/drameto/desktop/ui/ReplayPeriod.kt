/*
 * Lists the replay periods, each carrying the label text shown for it.
 */
package com.drameto.desktop.ui

enum class ReplayPeriod(val label: String) {
  MONTH("This month"),
  YEAR("This year")
}
