package com.drameto.desktop

/** One row of the tray menu. */
data class TrayItem(val label: String, val enabled: Boolean, val action: TrayAction?)
