package com.drameto.desktop

/** What the side panel is showing. */
enum class SidePanel(val label: String) { NOW("Now playing"), LYRICS("Lyrics"), QUEUE("Queue"), TOGETHER("Listen together"), CONNECT("Klang Connect") }
