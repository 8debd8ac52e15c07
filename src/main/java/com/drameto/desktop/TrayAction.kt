package com.drameto.desktop

/** What one of the tray menu's clickable rows is wired to. */
enum class TrayAction { OPEN, MINI, PREVIOUS, TOGGLE, NEXT, QUIT }
