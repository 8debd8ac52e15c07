package com.drameto.desktop.ui

// true once [index] has moved past [row]
internal suspend fun isPastRow(index: Int, row: Int): Boolean = index > row
